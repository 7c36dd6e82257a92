/*
 * Covers SendLogActivity, CurrentLocationMapActivity and the test mode of
 * ServerRegistrationService. The log test rebuilds logback for the current application, confirms
 * the send dialog, then checks the written log file and the mail intent wrapped in a chooser. The
 * map tests seed coordinates through Globals and read the map and markers that
 * ShadowSupportMapFragment captured. They also confirm that map type and traffic survive a new
 * activity instance. The mock test sets RUNNING_AS_TEST and runs the queued services twice, first
 * to register and then to fill the alert table.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.LoggerFactory;

import stubs.shadows.ShadowSupportMapFragment;

/** The log sender, the my-location map and mock mode. */
@RunWith(RobolectricTestRunner.class)
public class MapLogMockTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void logIsWrittenAndSent() throws Exception {
        // slf4j's backend is set up once per process; each test here has a new app, so set it up again.
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        new ContextInitializer(logging).autoConfig();
        // Granted here, so the activity logs the "Permission is granted" line the asserts search
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        com.galmevex.ping4alerts.safe.SendLogActivity activity =
                Robolectric.buildActivity(com.galmevex.ping4alerts.safe.SendLogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The log text is passed as the assert message, so a failure prints what was actually
        // written.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "ping4alerts.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("SendLogActivity - android.permission.WRITE_EXTERNAL_STORAGE: Permission is granted"));
        // The chooser carries the real mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Problem report for " + app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Model"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's provider authority. Opening it through
        // the ContentResolver proves the provider serves the log file itself.
        assertEquals("com.P4D.uxActivity.provider", attachment.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Permission is granted"));
        }
        assertTrue(activity.isFinishing());
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void myLocationIsMappedRefreshedAndItsLayersKept() throws Exception {
        // The coordinates are stored before the activity is built, because it reads them when it
        // starts.
        Globals.setUserLatitude(app, 40.7128);
        Globals.setUserLongitude(app, -74.0060);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<com.galmevex.ping4alerts.mass.CurrentLocationMapActivity> controller =
                Robolectric.buildActivity(com.galmevex.ping4alerts.mass.CurrentLocationMapActivity.class).setup();
        CurrentLocationMapActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // A prefix match, so the label may show more decimals than the test checks.
        assertTrue(((TextView) activity.findViewById(R.id.curLat)).getText().toString().startsWith("Lat: 40.712"));
        assertTrue(((TextView) activity.findViewById(R.id.curLng)).getText().toString().startsWith("Lng: -74.00"));
        GoogleMap map = ShadowSupportMapFragment.getLastMap();
        List<Marker> markers = ShadowSupportMapFragment.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(40.7128, markers.get(0).getPosition().latitude, 1e-4);
        LatLng centre = map.getCameraPosition().target;
        assertEquals(40.7128, centre.latitude, 1e-4);
        assertEquals(-74.0060, centre.longitude, 1e-4);
        // The camera must centre on the stored point at zoom exactly 14.
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        assertTrue(startedServices().contains(LocationSyncService.class.getName()));

        shadowOf(activity).clickMenuItem(R.id.map_menu_refresh);
        assertTrue(startedServices().contains(LocationSyncService.class.getName()));
        shadowOf(activity).clickMenuItem(R.id.map_menu_hybrid);
        shadowOf(activity).clickMenuItem(R.id.map_menu_traffic);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        // Full teardown, so the second activity has to read its layer settings back from storage
        // rather than from a live instance.
        controller.pause().stop().destroy();

        Robolectric.buildActivity(com.galmevex.ping4alerts.mass.CurrentLocationMapActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap again = ShadowSupportMapFragment.getLastMap();
        // Hybrid type and traffic set on the first instance are still in force on a new map.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, again.getMapType());
        assertTrue(again.isTrafficEnabled());
    }

    @Test
    public void withoutLocationPermissionTheMapAsksForIt() {
        // No location permission is granted, so the activity shows its permission dialog instead
        // of mapping.
        CurrentLocationMapActivity activity = Robolectric.buildActivity(CurrentLocationMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Go To Permissions", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button opens this package's app-details settings screen and leaves the
        // activity running. Only the positive button finishes it.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(activity.isFinishing());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(startedServices().contains(LocationSyncService.class.getName()));
    }

    @Test
    public void mockModeAnswersFromTheAssets() throws Exception {
        // With RUNNING_AS_TEST set, the services answer from the app's assets instead of the
        // network.
        prefs.edit().putBoolean(MainActivity.RUNNING_AS_TEST, true).commit();
        Globals.setUserLatitude(app, 40.7128);
        Globals.setUserLongitude(app, -74.0060);
        ServerRegistrationService.init(app, true);
        // Runs the queued registration service and anything it starts. The first round leaves the
        // mobile id "mock-registration".
        StartedServices.run();
        assertEquals("mock-registration", Globals.getMobileId(app));

        // A second init and run stores the alerts. The test expects exactly one, read back through
        // MainActivity's helper.
        ServerRegistrationService.init(app, true);
        StartedServices.run();
        List<AlertInfo> alerts = MainActivity.getHelper().getAlertInfoDao().queryForAll();
        assertEquals(1, alerts.size());
        assertEquals("mock-1", alerts.get(0).getId());
        assertEquals("Road closure", alerts.get(0).getTitle());
    }
}
