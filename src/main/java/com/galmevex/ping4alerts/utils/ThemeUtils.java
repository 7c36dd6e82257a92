/*
 * Picks the primary text colour from the app's night mode. getTextColor asks isNightMode, which
 * reads the global AppCompat default night mode. For the follow-system, unspecified and
 * battery-saver settings it falls back to the given context's configuration uiMode, and battery
 * saver also checks the PowerManager power-save flag.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Colours that follow the app's own day/night choice. Callers pass the application context, whose
 * theme does not follow AppCompatDelegate.setDefaultNightMode, so the night mode is worked out here
 * rather than read from a theme attribute.
 */
public class ThemeUtils {

    /**
     * Primary text on a light background (87% black).
     */
    public static final int TEXT_COLOR_LIGHT_THEME = 0xDE000000;
    /**
     * Primary text on a dark background.
     */
    public static final int TEXT_COLOR_DARK_THEME = 0xFFFFFFFF;

    /**
     * Dark text in day mode, light text in night mode.
     */
    public static int getTextColor(Context context) {
        return isNightMode(context) ? TEXT_COLOR_DARK_THEME : TEXT_COLOR_LIGHT_THEME;
    }

    /**
     * The mode set with AppCompatDelegate.setDefaultNightMode (MainActivity.loadTheme). "Follow
     * system" and unspecified read the context's configuration uiMode. The battery saver mode is
     * night when power saving is on, as AppCompat resolves it, or when uiMode already says night.
     */
    static boolean isNightMode(Context context) {
        // The global default is read on every call, so a change made with setDefaultNightMode
        // shows on the next call without any caching here.
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return true;
            case AppCompatDelegate.MODE_NIGHT_NO:
                return false;
            case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                // Either source is enough: power saving off but a night uiMode still gives true.
                return isPowerSaveMode(context) || isSystemNight(context);
            default:
                // Covers MODE_NIGHT_FOLLOW_SYSTEM, MODE_NIGHT_UNSPECIFIED and any other value,
                // such as MODE_NIGHT_AUTO_TIME, all of which take the configuration's answer.
                return isSystemNight(context);
        }
    }

    private static boolean isSystemNight(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // uiMode packs a type field and a night field, so masking keeps only the night bits. A
        // television in night mode still counts as night, while UI_MODE_NIGHT_UNDEFINED counts as
        // day.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the service is unavailable the answer is false, and battery-saver mode then rests on
        // uiMode alone.
        return pm != null && pm.isPowerSaveMode();
    }
}
