/*
 * Thin wrapper over android.util.Log that writes every debug and error message under the single
 * ping4alerts tag.
 */
package com.galmevex.ping4alerts.utils;

import android.util.Log;

/**
 * Static logging shortcut over android.util.Log with one fixed tag. A null message is logged as
 * "null" rather than throwing, as Log itself would.
 */
public final class Ln {

    private static final String TAG = "ping4alerts";

    /**
     * Private, so the class is used only through its static methods.
     */
    private Ln() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
