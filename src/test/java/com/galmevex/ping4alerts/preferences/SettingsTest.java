package com.galmevex.ping4alerts.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.CurrentLocationMapActivity;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.SavedItemsActivity;
import com.galmevex.ping4alerts.SendLogActivity;
import com.galmevex.ping4alerts.StartedServices;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AlertsServer;

/** The root settings screen and the debug screen, opened from MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;
    private AlertsServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = AlertsServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).putBoolean("enable_debug_settings", true)
                .putString("serverIP", "localhost").putString(Globals.MRID, "settings-test-id").commit();
        server.addRegistration("settings-test-id");
    }

    private PreferenceFragmentCompat openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.settings);
        idle();
        return (PreferenceFragmentCompat) shown();
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void screenshot(View root, String name) throws Exception {
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rootScreenShowsTheVersionAndAppliesTheChosenTheme() throws Exception {
        PreferenceFragmentCompat settings = openSettings();
        screenshot(controller.get().getWindow().getDecorView(), "settings");

        assertEquals("Area Alerts (1.0.1)", settings.findPreference("version_preference").getSummary());
        ListPreference theme = settings.findPreference(app.getString(R.string.theme_key));
        assertEquals("System default", theme.getSummary());
        assertEquals(3, theme.getEntries().length);

        theme.performClick();
        idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("2", prefs.getString(app.getString(R.string.theme_key), null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", ((ListPreference) ((PreferenceFragmentCompat) shown()).findPreference(app.getString(R.string.theme_key))).getSummary());
    }
}
