/*
 * Tests the root settings screen and the hidden debug screen in MainActivity under Robolectric,
 * against the local alerts server. setUp commits prefs that point the app at localhost with a
 * registered id, and openSettings builds the activity and selects the settings tab. The static
 * await and message helpers and NullChannelShadow are shared with AlertSettingsTest through static
 * imports and its config. Tests cover the theme list, permission rows, the sample alert, entries
 * that start other screens, the footer tap count and the debug switch that re-registers.
 */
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
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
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

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AlertsServer;

/** The root settings screen and the debug screen, opened from MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.NullChannelShadow.class)
public class SettingsTest {

    /**
     * Android answers a channel lookup by a null id (the beach type has no channel) with no channel;
     * Robolectric's shadow throws a NullPointerException instead.
     */
    @Implements(NotificationManager.class)
    public static class NullChannelShadow extends ShadowNotificationManager {
        /**
         * Notification channels exist only from API 26, so the override applies only there.
         */
        @Implementation(minSdk = 26)
        @Override
        protected NotificationChannel getNotificationChannel(String channelId) {
            // A null id returns null without reaching the Robolectric shadow; any other id is
            // delegated unchanged.
            return channelId == null ? null : super.getNotificationChannel(channelId);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private AlertsServer server;
    /**
     * Set by openSettings; shown and the footer taps go through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = AlertsServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).putBoolean("enable_debug_settings", true)
                .putString("serverIP", "localhost").putString(Globals.MRID, "settings-test-id").commit();
        // Registers the id written under Globals.MRID, so the sample alert request can succeed.
        server.addRegistration("settings-test-id");
    }

    /**
     * Builds the activity, selects the settings tab and idles so the settings fragment is
     * committed before it is returned.
     */
    private PreferenceFragmentCompat openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.settings);
        idle();
        return (PreferenceFragmentCompat) shown();
    }

    private Fragment shown() {
        // Returned uncast, so callers can check whether the root, alert or debug fragment is in
        // the container.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms for up to 20 s, idling the main looper each pass so callbacks posted from
     * background threads can run; it returns quietly on timeout and leaves the failure to the
     * caller's next assertion.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
    }

    /**
     * Reads the message text of a dialog through android.R.id.message; a dialog without that view
     * fails with a NullPointerException.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rootScreenShowsTheVersionAndAppliesTheChosenTheme() {
        PreferenceFragmentCompat settings = openSettings();

        assertEquals("Area Alerts (1.0.1)", settings.findPreference("version_preference").getSummary());
        ListPreference theme = settings.findPreference(app.getString(R.string.theme_key));
        assertEquals("System default", theme.getSummary());
        // At the real SDK level the theme list has three entries, with System default as the
        // starting summary.
        assertEquals(3, theme.getEntries().length);

        theme.performClick();
        idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 2 stores "2", which selects MODE_NIGHT_YES.
        choice.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("2", prefs.getString(app.getString(R.string.theme_key), null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Changing night mode can recreate the activity, so the preference is found again through
        // the current fragment instead of reusing the reference taken before.
        assertEquals("Dark", ((ListPreference) ((PreferenceFragmentCompat) shown()).findPreference(app.getString(R.string.theme_key))).getSummary());
    }

    @Test
    public void beforeAndroidPTheSystemThemeGivesWayToBatterySaver() {
        // SDK_INT is static, so the real level is saved here and put back in finally even when an
        // assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            ListPreference theme = openSettings().findPreference(app.getString(R.string.theme_key));
            // Below API 28 the system-default entry is replaced by the battery saver entry, which
            // also becomes the stored default "3".
            assertEquals(Arrays.asList("Light", "Dark", "Set by Battery Saver"), Arrays.asList(theme.getEntries()));
            assertEquals("3", prefs.getString(app.getString(R.string.theme_key), null));
            assertEquals("Set by Battery Saver", theme.getSummary());
            assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.getDefaultNightMode());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void permissionItemsShowWhatIsMissingOpenTheAppSettingsAndHideWhenAllIsGranted() {
        PreferenceFragmentCompat settings = openSettings();
        Preference location = settings.findPreference(app.getString(R.string.location_disabled_preference));
        Preference activity = settings.findPreference(app.getString(R.string.activity_disabled_preference));
        // Robolectric grants no runtime permissions by default, so both rows start visible.
        assertTrue(location.isVisible() && activity.isVisible());
        assertEquals("Location permissions are currently disabled. Area Alerts will only be able to give alerts based on watch locations.",
                location.getSummary());

        location.performClick();
        // The row opens the system app details screen for this package.
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.P4D.uxActivity", details.getDataString());

        // The location row hides only once both fine and background location are granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Pausing and resuming makes the screen check permissions again; granting alone does not
        // update the rows.
        controller.pause().resume();
        assertFalse(location.isVisible());
        assertTrue(activity.isVisible());
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        controller.pause().resume();
        // With activity recognition also granted, the whole permission category is hidden.
        assertFalse(settings.findPreference("permission_category").isVisible());
    }

    /**
     * Taps the preference, then the positive button of the confirmation dialog, idling after each
     * so the handlers run.
     */
    private static void confirm(Preference preference) {
        preference.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sampleAlertIsSentToTheServerOrNeedsARegistration() throws Exception {
        PreferenceFragmentCompat settings = openSettings();
        confirm(settings.findPreference("sample_alert"));
        // The send runs in the background, so the test waits for a toast before reading it.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Successfully sent system message.", ShadowToast.getTextOfLatestToast());

        // Without a stored mobile id the message appears straight away, so no wait is needed.
        prefs.edit().remove(Globals.MRID).commit();
        confirm(settings.findPreference("sample_alert"));
        assertEquals("No server connection detected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesOpenTheScreensNothingElseStarts() {
        PreferenceFragmentCompat settings = openSettings();
        // Each entry pairs a preference key with the activity class its tap must start.
        String[][] entries = {{"saved_items", SavedItemsActivity.class.getName()}, {"send_log", SendLogActivity.class.getName()},
                {"my_location", CurrentLocationMapActivity.class.getName()}};
        for (String[] entry : entries) {
            settings.findPreference(entry[0]).performClick();
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(entry[1], started.getComponent().getClassName());
            // The started intent must resolve, which holds only when the activity is declared in
            // the manifest.
            assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        }
        // Alert settings replaces the fragment in the container instead of starting an activity.
        settings.findPreference("alert_settings").performClick();
        idle();
        assertTrue(shown() instanceof AlertPreferencesFragment);
    }

    /**
     * Clicks the footer the given number of times without moving the clock between clicks, then
     * idles and returns whatever fragment is shown.
     */
    private PreferenceFragmentCompat tapFooter(int times) {
        Preference footer = ((PreferenceFragmentCompat) shown()).findPreference("footer_icon_preference");
        for (int i = 0; i < times; i++) footer.performClick();
        idle();
        return (PreferenceFragmentCompat) shown();
    }

    @Test
    public void threeTapsOnTheFooterWithin800msOpenTheDebugScreenThatListsServerIdAndPrefs() {
        openSettings();
        tapFooter(2);
        // 900 ms pass, which is more than the 800 ms window, so the first two taps no longer
        // count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // Two fresh taps are still below three, so the root screen stays.
        assertTrue(tapFooter(2) instanceof PreferencesFragment);
        // A third tap within the window of the last two opens the debug screen.
        PreferenceFragmentCompat debug = tapFooter(1);
        assertTrue(debug instanceof ShowDebugPreferencesFragment);

        debug.findPreference(app.getString(R.string.debug_info)).performClick();
        String info = message(ShadowDialog.getLatestDialog());
        // The info text starts with the server and mobile id, then lists each stored preference as
        // key, colon, tab and value.
        assertTrue(info, info.startsWith("Server:\t localhost\nMRID:\t settings-test-id\n\n"));
        assertTrue(info, info.contains("serverIP: \t localhost\n") && info.contains("enable_debug_settings: \t true\n"));
    }

    @Test
    public void debugSwitchRegistersAgainWithTheServerSetInServerIp() throws Exception {
        // Debug settings start off, with no server override and a stale mobile id.
        prefs.edit().putBoolean("enable_debug_settings", false).remove("serverIP").putString(Globals.MRID, "stale-id").commit();
        openSettings();
        // Drains services started when the activity was built, so StartedServices.run below covers
        // only what the switch starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        PreferenceFragmentCompat debug = tapFooter(3);

        debug.findPreference("serverIP").performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("localhost");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // While debug settings are off the host stays the default one, even though serverIP is now
        // stored.
        assertEquals("api.alertservice.example", Globals.getHost(app));

        debug.findPreference("enable_debug_settings").performClick();
        // Turning debug on drops the stored mobile id and switches the host to serverIP.
        assertEquals(null, Globals.getMobileId(app));
        assertEquals("localhost", Globals.getHost(app));
        // Runs the services the switch queued; registration then stores a new id that the server
        // now knows.
        StartedServices.run();
        String id = Globals.getMobileId(app);
        assertNotNull(id);
        assertNotEquals("stale-id", id);
        assertTrue(server.registrations().containsKey(id));
    }
}
