// Stand-in for com.crashlytics.android.Crashlytics: the real SDK is not served by any registry;
// only the members the app calls. Nothing is reported anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /**
     * Ignored here; real Crashlytics attaches it to reports.
     */
    public static void setUserIdentifier(String identifier) {
    }
}
