// Stand-in for io.fabric.sdk.android.Kit: the real SDK is not served by any registry; only the
// type Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
