/*
 * Drives the alert settings screen inside MainActivity under Robolectric and checks what each
 * change posts to the local alerts server and what it writes to shared preferences. Each test
 * starts the server, drops any body it still holds for the test's id, commits prefs that point the
 * app at localhost with that id, and registers the id. openAlertSettings builds the activity,
 * opens the settings tab and taps Alert settings, faking an SDK level only from that tap on;
 * restoreSdk puts the real level back after every test. sent waits for one posted body and its
 * success toast and consumes both, so every change must be read once before the next is checked.
 */
package com.galmevex.ping4alerts.preferences;

import static com.galmevex.ping4alerts.preferences.SettingsTest.await;
import static com.galmevex.ping4alerts.preferences.SettingsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AlertsServer;

/** The alert settings screen and quiet hours, opened from Settings → Alert settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.NullChannelShadow.class, qualifiers = "w360dp-h1400dp")
public class AlertSettingsTest {

    /**
     * Mobile id written under Globals.MRID and registered with the server; posted preference
     * bodies are looked up on the server by this key.
     */
    private static final String ID = "alert-settings-id";
    /**
     * Read once when the class loads, before any test rewrites SDK_INT through reflection, so
     * restoreSdk always has the real level to return to.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private Application app;
    private SharedPreferences prefs;
    private AlertsServer server;
    /**
     * Set by openAlertSettings; shown and row read the activity through it, so a test must open
     * the screen before using them.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = AlertsServer.start();
        // Removes any body left for this id so that sent only ever sees a post made by the current
        // test.
        server.alertPreferences().remove(ID);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are in place before the activity is built and
        // reads them.
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).putBoolean("enable_debug_settings", true)
                .putString("serverIP", "localhost").putString(Globals.MRID, ID).commit();
        server.addRegistration(ID);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field and outlives the test, so without this reset later tests in
        // the same process would run at a faked level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /** Opens Settings → Alert settings, with the device reporting the given SDK level from the tap on. */
    private PreferenceFragmentCompat openAlertSettings(int sdk) {
        // setup takes the activity through create, start and resume before the tab is changed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.settings);
        // Runs the fragment transaction that the navigation change posts to the main looper;
        // without it shown would still return the old fragment.
        idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown();
        // Faked only after the root screen is built, so just the Alert settings screen and
        // whatever it does afterwards see the given level; for example 25 selects the in-app sound
        // and quiet hours dialogs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        settings.findPreference("alert_settings").performClick();
        // Commits the fragment replacement triggered by the tap, so the next shown call returns
        // the Alert settings fragment.
        idle();
        return (PreferenceFragmentCompat) shown();
    }

    private PreferenceFragmentCompat shown() {
        // The container holds whichever settings fragment is current; the cast fails if anything
        // else is shown there.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        // Runs every task queued on the main looper whose time has come, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Maps a preference key to its adapter position and returns the bound row view;
     * findViewHolderForAdapterPosition gives null for rows not laid out, and the tall screen
     * qualifier on the class gives the list room to lay its rows out.
     */
    private static View row(PreferenceFragmentCompat screen, String key) {
        RecyclerView list = screen.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Waits for the server to hold a body for ID, takes it, waits for the success toast and clears
     * toasts so the next call needs a new one; a null path returns the whole body, otherwise
     * settings.<path>, for example sent("info") returns body.settings.info.
     */
    private JsonObject sent(String path) throws Exception {
        // await gives up silently after its time limit, so a missing post shows up as a null body
        // in the lines below rather than as a timeout message.
        await(() -> server.alertPreferences().containsKey(ID));
        JsonObject body = server.alertPreferences().remove(ID);
        await(() -> "Settings have been updated.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        return path == null ? body : body.getAsJsonObject("settings").getAsJsonObject(path);
    }

    private JsonObject stored(String key) {
        // Parses the JSON stored under a type's preference key, which is the same shape the server
        // receives for that type.
        return JsonParser.parseString(prefs.getString(key, "")).getAsJsonObject();
    }

    @Test
    public void rowsAreKeyedByTypeStoreTheirDefaultsAndOpenTheTypesChannelSettings() {
        // Opened at the real SDK level, where rows lead to the system notification channel
        // screens.
        PreferenceFragmentCompat screen = openAlertSettings(SDK);

        // Every alert type gets a SoundPickerPreference under its preference name, and opening the
        // screen stores a default setting for each.
        for (Globals.AlertType type : Globals.AlertType.values()) {
            assertTrue(type.name(), screen.findPreference(type.getPreferenceName()) instanceof SoundPickerPreference);
            assertTrue(type.name(), prefs.contains(type.getPreferenceName()));
        }
        // The stored default for warnings vibrates every 1 with 2 bursts.
        JsonObject vibration = stored("warning").getAsJsonObject("vibration");
        assertEquals(1, vibration.get("repeat_interval").getAsInt());
        assertEquals(2, vibration.get("bursts").getAsInt());

        Preference warning = screen.findPreference("warning");
        assertEquals("Notifications with banners - Tap to edit", warning.getSummary());
        // At this level a tap opens the system settings of the type's own channel rather than any
        // in-app dialog.
        warning.performClick();
        Intent channel = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("weather-warning-notif-channel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // The beach type has no channel, which NullChannelShadow answers with null, so its row
        // falls back to the app-wide notification settings.
        screen.findPreference("beach").performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aToggleRowsSwitchTurnsTheTypeOffAndOnThroughTheServer() throws Exception {
        PreferenceFragmentCompat screen = openAlertSettings(SDK);
        // The switch inside the row is clicked, not the row itself, so the row's own click action
        // does not run.
        row(screen, "info").findViewById(R.id.toggle_togglebutton).performClick();
        // One click posts enabled false, stores it, disables the preference and replaces its
        // summary with the disabled message.
        assertFalse(sent("info").get("enabled").getAsBoolean());
        assertFalse(stored("info").get("enabled").getAsBoolean());
        assertFalse(screen.findPreference("info").isEnabled());
        assertEquals(app.getString(R.string.alerts_disabled_message), screen.findPreference("info").getSummary());

        row(screen, "info").findViewById(R.id.toggle_togglebutton).performClick();
        assertTrue(sent("info").get("enabled").getAsBoolean());
        assertTrue(stored("info").get("enabled").getAsBoolean());
        assertTrue(screen.findPreference("info").isEnabled());

        // With the stored setting removed, a switch click still posts; the value sent follows the
        // switch turning off.
        prefs.edit().remove("info").commit();
        row(screen, "info").findViewById(R.id.toggle_togglebutton).performClick();
        assertFalse(sent("info").get("enabled").getAsBoolean());

        // The row rebound to another type, switched on, leaves the disabled type alone
        screen.findPreference("warning").onBindViewHolder((PreferenceViewHolder) screen.getListView().getChildViewHolder(row(screen, "info")));
        assertFalse(screen.findPreference("info").isEnabled());
    }

    /**
     * Builds an alert whose id doubles as title and body; end_at is in epoch seconds, for example
     * 48 hours gives now minus 172800.
     */
    private static AlertInfo alert(String id, long endedHoursAgo) {
        AlertInfo alert = new AlertInfo();
        alert.setId(id);
        alert.setTitle(id);
        alert.setBody(id);
        alert.setEnd_at(System.currentTimeMillis() / 1000 - endedHoursAgo * 3600);
        return alert;
    }

    /**
     * Opens the expired alerts list dialog and clicks the entry at index; index 0 stores the value
     * "1", the one-day window.
     */
    private void chooseExpiredWindow(PreferenceFragmentCompat screen, int index) {
        screen.findPreference(app.getString(R.string.expired_alerts_key)).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Lets the dialog's click handling and its preference change run before the caller checks
        // the summary or alert count.
        idle();
    }

    @Test
    public void expiredAlertsWindowShowsItsLabelAndFiltersTheAlertList() throws Exception {
        PreferenceFragmentCompat screen = openAlertSettings(SDK);
        // Rows go straight into the database through the activity's helper, so the counts below
        // depend only on their end times.
        MainActivity.getHelper().getAlertInfoDao().create(alert("ended-2-days-ago", 48));
        MainActivity.getHelper().getAlertInfoDao().create(alert("ended-12-hours-ago", 12));
        Preference expired = screen.findPreference(app.getString(R.string.expired_alerts_key));
        assertEquals("Delete expired alerts after 1 week", expired.getSummary());
        // The default one-week window keeps both alerts, since 48 and 12 hours are both under 168.
        assertEquals(2, MainActivity.getHelper().getValidAlerts().getCount());

        chooseExpiredWindow(screen, 0);
        assertEquals("1", prefs.getString(app.getString(R.string.expired_alerts_key), null));
        assertEquals("Delete expired alerts after 1 day", expired.getSummary());
        // A one-day window drops the alert ended 48 hours ago and keeps the one ended 12 hours
        // ago, so the count falls from 2 to 1.
        assertEquals(1, MainActivity.getHelper().getValidAlerts().getCount());
    }

    @Test
    public void belowApi26TheSoundDialogTestsAndSavesTheChosenSound() throws Exception {
        // At level 25 a type's row opens the in-app sound dialog instead of channel settings.
        PreferenceFragmentCompat screen = openAlertSettings(25);
        Preference warning = screen.findPreference("warning");
        // The summary is built from the stored defaults: siren, repeat 1, interval 1, vibration
        // on, 2 bursts.
        assertEquals("Siren - Repeat 1 - Interval 1 -  Vibrate  - Burst 2", warning.getSummary());
        warning.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner sounds = dialog.findViewById(R.id.sounds_spinner);
        assertEquals(6, sounds.getCount());
        assertEquals("siren", sounds.getSelectedItem());
        // Position 2 is the bell sound, as the saved filename below shows.
        sounds.setSelection(2);
        ((SeekBar) dialog.findViewById(R.id.repeat_sb)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.interval_sb)).setProgress(1);
        ((SeekBar) dialog.findViewById(R.id.bursts_sb)).setProgress(3);
        ((CheckBox) dialog.findViewById(R.id.bypass_mute_cb)).setChecked(true);
        // The radio button is clicked rather than checked so that its click handling runs, the
        // same as a user tap.
        dialog.findViewById(R.id.custom_volume_rb).performClick();
        ((SeekBar) dialog.findViewById(R.id.sound_volume_sb)).setProgress(4);

        // Drains every service already recorded as started, so the next getNextStartedService
        // returns the Test button's intent.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Test plays the dialog's current values before OK is pressed: the repeat bar at progress
        // 2 gives 3 plays and the sound URI points at the bell resource.
        dialog.findViewById(R.id.test_btn).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayAlertService.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("repeat-amount-intent-extra", 0));
        assertTrue(play.getParcelableExtra("sound-uri-intent-extra").toString().endsWith(String.valueOf(R.raw.bell)));

        // OK posts and stores the same JSON; as asserted, bar progress is stored plus one for
        // repeat (2→3), vibration interval (1→2) and bursts (3→4), while volume progress 4 is
        // stored as level 4.
        dialog.findViewById(R.id.btnOkay).performClick();
        JsonObject sent = sent("warning");
        assertEquals(sent, stored("warning"));
        assertEquals("bell", sent.get("filename").getAsString());
        assertEquals(3, sent.get("repeat").getAsInt());
        assertTrue(sent.get("bypass_mute").getAsBoolean() && sent.get("custom_volume").getAsBoolean());
        assertEquals(4, sent.get("custom_volume_level").getAsInt());
        assertEquals(JsonParser.parseString("{\"enabled\":true,\"repeat_interval\":2,\"bursts\":4}"), sent.get("vibration"));
        assertEquals("Bell - Repeat 3 - Interval 2 -  Vibrate  - Burst 4", warning.getSummary());
        assertTrue(warning.isEnabled());
    }

    @Test
    public void belowApi26OkSendsTheValuesLeftUntouchedAsStored() throws Exception {
        // A partial setting for watch with only three fields, written before the screen opens so
        // the dialog starts from it.
        prefs.edit().putString("watch", "{\"enabled\":true,\"filename\":\"bell\",\"repeat\":3}").commit();
        PreferenceFragmentCompat screen = openAlertSettings(25);
        // Captured before the dialog opens, so any value the dialog changes on its own would show
        // up in the comparison.
        JsonObject before = stored("info");
        screen.findPreference("info").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkay).performClick();
        // OK on an untouched dialog posts exactly what was stored.
        assertEquals(before, sent("info"));

        screen.findPreference("watch").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkay).performClick();
        // The stored repeat of 3 survives the round trip through the dialog for a setting that
        // lacked the other fields.
        assertEquals(3, sent("watch").get("repeat").getAsInt());
    }

    @Test
    public void belowApi26QuietHoursSwitchAndTimeDialogAreSavedAndSent() throws Exception {
        // Below level 26 quiet hours are a switch in the row plus a dialog of two time pickers.
        PreferenceFragmentCompat screen = openAlertSettings(25);
        Preference quiet = screen.findPreference("quiet_hours");
        SwitchCompat toggle = row(screen, "quiet_hours").findViewById(R.id.toggle_togglebutton);
        // Quiet hours start switched on.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Switching off posts a top-level quiethours string whose start and end are equal and
        // stores quiet_hour_enabled false.
        assertEquals("12:00PM-12:00PM", sent(null).get("quiethours").getAsString());
        assertFalse(prefs.getBoolean("quiet_hour_enabled", true));
        assertEquals("Quiet hours are disabled", quiet.getSummary());

        toggle.performClick();
        // Switching back on posts the stored window of 11 PM to 6 AM, kept as 24-hour hours 23 and
        // 6.
        assertEquals("11:00PM-06:00AM", sent(null).get("quiethours").getAsString());
        assertTrue(prefs.getBoolean("quiet_hour_enabled", false));
        assertEquals(23, prefs.getInt("quiet_hour_start_hour", 0));
        assertEquals(6, prefs.getInt("quiet_hour_end_hour", 0));

        // The pickers take 24-hour values: start 22:30 becomes 10:30PM and end hour 7 with minute
        // 0 becomes 07:00AM.
        quiet.performClick();
        Dialog times = ShadowDialog.getLatestDialog();
        TimePicker start = times.findViewById(R.id.startTime);
        start.setHour(22);
        start.setMinute(30);
        ((TimePicker) times.findViewById(R.id.endTime)).setHour(7);
        times.findViewById(R.id.quietTimeOk).performClick();
        JsonObject body = sent(null);
        assertEquals("10:30PM-07:00AM", body.get("quiethours").getAsString());
        // A quiet hours post carries no per-type settings object.
        assertNull(body.get("settings"));
        assertEquals(30, prefs.getInt("quiet_hour_start_min", 0));
        assertEquals("10:30PM-07:00AM", quiet.getSummary());
    }

    @Test
    public void fromApi26QuietHoursShowTheDeprecationNoticeEvenAfterTheSwitchIsFlipped() {
        // At the real level, which is 26 or above, quiet hours only show a deprecation notice.
        PreferenceFragmentCompat screen = openAlertSettings(SDK);
        Preference quiet = screen.findPreference("quiet_hours");
        quiet.performClick();
        assertEquals(app.getString(R.string.quiet_hours_deprecated), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Flipping the switch does not bring back the time dialog at this level.
        row(screen, "quiet_hours").findViewById(R.id.toggle_togglebutton).performClick();
        // Clears recorded dialogs, so the check below fails unless the second tap opens a new one.
        ShadowDialog.reset();
        quiet.performClick();
        assertEquals(app.getString(R.string.quiet_hours_deprecated), message(ShadowDialog.getLatestDialog()));
    }
}
