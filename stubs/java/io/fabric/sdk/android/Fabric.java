// Stand-in for io.fabric.sdk.android.Fabric: the real SDK is not served by any registry; only
// the members the app calls. It starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Ignores both arguments; the real Fabric.with initialises the kits.
        return new Fabric();
    }
}
