/*
 * Drives MainActivity's start-up the way a user would. Each test builds the activity with launch
 * and then works through it: it clicks through onboarding dialogs or calls
 * onRequestPermissionsResult directly. It then checks three kinds of result: the FIRST_TIME_PREF
 * flag and other default preferences, the service intents Robolectric recorded, and the job
 * requests held by JobManager.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.P4D.uxActivity.R;
import com.evernote.android.job.JobManager;
import com.galmevex.ping4alerts.preferences.PreferencesFragment;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * setup runs create, start and resume. Idling the main looper afterwards lets any work the
     * activity posted during start-up run before the caller asserts.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each getNextStartedService call removes one recorded intent, so this drains the queue. A
     * later call sees only services started after it. Intents with no explicit component are
     * skipped.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Reads the framework message view, so it works for any dialog whose layout uses
     * android.R.id.message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstRunWalksFromTheOverviewToThePermissionRequest() {
        MainActivity activity = launch();

        // Nothing is stored under FIRST_TIME_PREF here, so launch takes the first-run path and the
        // onboarding dialog is the latest one shown.
        Dialog onboarding = ShadowDialog.getLatestDialog();
        assertTrue(onboarding.isShowing());
        onboarding.findViewById(R.id.ok_button).performClick();

        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_permission_explanation), message(explanation));
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request is only recorded once the click's posted work has run.
        shadowOf(Looper.getMainLooper()).idle();

        // Both permissions are asked in one request, fine location first and background location
        // second.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked[1]);
        // Until a permission result arrives, onboarding starts no service.
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void cancellingOnboardingClosesTheAppAndShowsItAgainNextLaunch() {
        MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();

        assertTrue(activity.isFinishing());
        // The default passed here is false, so the assert only passes if cancelling left the flag
        // true. That keeps onboarding unfinished, which is why the second launch shows it again.
        assertTrue(prefs.getBoolean(MainActivity.FIRST_TIME_PREF, false));
        launch();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
    }

    @Test
    public void grantingLocationThenDenyingActivityRecognitionStartsTrackingWithTheSmallRadius() {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 0 is the location step. The permission is granted first, so checks inside
        // the activity agree with the result passed in.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.activity_recognition_permission_explanation), message(prompt));
        // Onboarding is not done yet: the second step, activity recognition with request code 1,
        // is still pending.
        assertTrue(prefs.getBoolean(MainActivity.FIRST_TIME_PREF, true));

        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACTIVITY_RECOGNITION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The test expects a denied activity recognition to store 250 as the geofence radius. The
        // default of 0 makes a missing key fail.
        assertEquals(250, prefs.getInt("geofence-radius-key", 0));
        assertFalse(prefs.getBoolean(MainActivity.FIRST_TIME_PREF, true));
        assertTrue(startedServices().contains(LocationSyncService.class.getName()));
        assertFalse(JobManager.instance().getAllJobRequestsForTag("location-sync-job").isEmpty());
    }

    @Test
    public void denyingLocationEndsOnboardingWithRegistrationOnly() {
        MainActivity activity = launch();
        // Denying location finishes onboarding anyway, but only the registration service starts.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertFalse(prefs.getBoolean(MainActivity.FIRST_TIME_PREF, true));
        List<String> services = startedServices();
        assertTrue(services.contains(ServerRegistrationService.class.getName()));
        assertFalse(services.contains(LocationSyncService.class.getName()));
    }

    @Test
    public void laterLaunchTracksSchedulesCleaningAndNavigates() {
        // Marks onboarding as done, so launch goes straight to normal start-up.
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();

        assertTrue(startedServices().contains(LocationSyncService.class.getName()));
        assertFalse(JobManager.instance().getAllJobRequestsForTag("database-clean-job").isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlertListFragment);

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // The selection change replaces the fragment in R.id.container. The looper is idled
        // because fragment transactions commit asynchronously.
        nav.setSelectedItemId(R.id.watch_location);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WatchLocationFragment);
        nav.setSelectedItemId(R.id.settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PreferencesFragment);
    }

    @Test
    public void laterLaunchWithoutLocationOnlyRegisters() {
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        launch();

        List<String> services = startedServices();
        assertTrue(services.contains(ServerRegistrationService.class.getName()));
        assertFalse(services.contains(LocationSyncService.class.getName()));
    }

    @Test
    public void startAppliesTheThemeAndShowsTheQuietHoursNoticeOnce() {
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false)
                .putString(app.getString(R.string.theme_key), "2").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric created the application before the preference was written, so onCreate is
        // called again to make it read the stored theme.
        app.onCreate(); // the process starts with the theme stored
        launch();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Exactly one LocationSyncService start: the start-up path must not start it twice.
        assertEquals(1, Collections.frequency(startedServices(), LocationSyncService.class.getName()));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.quiet_hours_deprecated), message(notice));

        // After the reset, getLatestDialog returns null unless the second launch shows a dialog.
        // That proves the notice appears only once.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
