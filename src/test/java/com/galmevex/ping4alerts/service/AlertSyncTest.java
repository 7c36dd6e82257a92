/*
 * Exercises the background work of the app under Robolectric: location sync, server registration,
 * alert fetch, the push handler, the geofence and activity receivers and PlayAlertService. setUp
 * points the app at localhost with debug settings, gives the shadowed fused location client a
 * position with 12 m accuracy and registers the sonar resource with ShadowMediaPlayer. Tests
 * usually seed prefs, call a service's init to queue its intent, then StartedServices.run executes
 * queued services in order and returns their simple names for checking. The OrmLite helper is
 * released after each test.
 */
package com.galmevex.ping4alerts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.StartedServices;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.NotificationUtils;
import com.galmevex.ping4alerts.utils.SoundUtils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.AlertsServer;
import stubs.shadows.ShadowActivityRecognitionClient;
import stubs.shadows.ShadowFusedLocationProviderClient;
import stubs.shadows.ShadowGeofencingClient;

/**
 * Location sync, registration, alert fetch, notifications, push messages and the geofence and
 * activity receivers, run against the server and device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertSyncTest {

    private Application app;
    private SharedPreferences prefs;
    private AlertsServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        server = AlertsServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // No mobile_id is stored here, so a service that needs a registration has to create one
        // first.
        prefs.edit().putBoolean("enable_debug_settings", true).putString("serverIP", "localhost").commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default last known position, with accuracy 12 m, used by every sync unless a test
        // replaces it.
        ShadowFusedLocationProviderClient.setLocation(location(40.7128, -74.0060));
        // MediaInfo(1000, 0) gives the sonar file a 1000 ms duration and no preparation delay;
        // Robolectric's MediaPlayer rejects a data source it has no info or exception for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, NotificationUtils.getResource(app, R.raw.sonar)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closeDatabase() {
        // Releases the database helper that the services and MainActivity.getHelper opened during
        // the test.
        OpenHelperManager.releaseHelper();
    }

    private static Location location(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12);
        return location;
    }

    /** A registration the app already holds, at the stand-in's alerts. */
    private void registered(String mobileId) {
        server.addRegistration(mobileId);
        prefs.edit().putString("mobile_id", mobileId).putFloat("CurrentLatitude", 40.7128f)
                .putFloat("CurrentLongitude", -74.0060f).putFloat("CurrentAccuracy", 12f).commit();
    }

    /**
     * Drops notifications on the background task channel, leaving only those posted for alerts.
     */
    private List<Notification> alertNotifications() {
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (!NotificationUtils.BACKGROUND_TASK_CHANNEL.equals(n.getChannelId())) posted.add(n);
        }
        return posted;
    }

    private static DatabaseHelper db() {
        return MainActivity.getHelper();
    }

    @Test
    public void locationSyncStoresTheFixSetsTheFenceRegistersAndFetches() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The stored radius, 1200 here, is the radius the fence is built with.
        prefs.edit().putInt(LocationSyncService.GEOFENCE_RADIUS_KEY, 1200).commit();

        LocationSyncService.init(app);
        // Runs the sync and every service it queues, returning their names in start order.
        List<String> ran = StartedServices.run();

        assertEquals(40.7128f, prefs.getFloat("CurrentLatitude", 0), 1e-4f);
        assertEquals(-74.0060f, prefs.getFloat("CurrentLongitude", 0), 1e-4f);
        assertEquals(12f, prefs.getFloat("CurrentAccuracy", 0), 0f);
        List<Geofence> fences = ShadowGeofencingClient.getGeofences();
        assertEquals(1, fences.size());
        // The fence is exit-only, centred on the stored position with the stored 1200 m radius.
        assertTrue(fences.get(0).toString(), fences.get(0).toString().matches(".*transitions:2 40.712800, -74.006000 1200m.*"));
        JsonObject registration = server.registrations().get(prefs.getString("mobile_id", null));
        // The registration carries the position rounded to five decimals and the stored push
        // token.
        assertEquals("40.71280,-74.00600", registration.get("location").getAsString());
        assertEquals(prefs.getString("authentication", null), registration.get("device_token").getAsString());
        assertEquals(Arrays.asList("LocationSyncService", "ServerRegistrationService", "GetAlertsService"), ran.subList(0, 3));
        // The server answers this position with four alerts, all of them stored.
        assertEquals(4, db().getAlertInfoDao().countOf());
    }

    @Test
    public void withNoLastFixSyncWaitsForAFreshOneThenUnsubscribes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no last known position the sync has to subscribe for a new one.
        ShadowFusedLocationProviderClient.setLocation(null);
        LocationSyncService.init(app);
        StartedServices.run();
        // One update callback stays active and nothing is registered until a position arrives.
        assertEquals(1, ShadowFusedLocationProviderClient.getActiveCallbacks().size());
        assertFalse(prefs.contains("mobile_id"));

        ShadowFusedLocationProviderClient.setLocation(location(40.75, -73.95));
        // The next run delivers the new position, which is stored and fenced, after which the
        // subscription is removed.
        StartedServices.run();

        assertEquals(40.75f, prefs.getFloat("CurrentLatitude", 0), 1e-4f);
        assertEquals(1, ShadowGeofencingClient.getGeofences().size());
        assertTrue(ShadowFusedLocationProviderClient.getActiveCallbacks().isEmpty());
        assertNotNull(server.registrations().get(prefs.getString("mobile_id", null)));
    }

    @Test
    public void withoutLocationPermissionSyncOnlyRegisters() throws Exception {
        LocationSyncService.init(app);
        // Without the location permission the sync sets no fence and stores no position, yet
        // registration still runs second.
        List<String> ran = StartedServices.run();

        assertTrue(ShadowGeofencingClient.getGeofences().isEmpty());
        assertFalse(prefs.contains("CurrentLatitude"));
        assertNotNull(server.registrations().get(prefs.getString("mobile_id", null)));
        assertEquals("ServerRegistrationService", ran.get(1));
    }

    @Test
    public void aNewPushTokenIsPutOnTheStoredRegistrationThenAlertsAreFetched() throws Exception {
        registered("reg-token");
        prefs.edit().putString("authentication", "old-token").commit();
        FcmMessageHandler handler = Robolectric.buildService(FcmMessageHandler.class).create().get();

        // A token equal to the stored one starts no service.
        handler.onNewToken("old-token");
        assertNull(shadowOf(app).peekNextStartedService());
        handler.onNewToken("new-token");
        // A new token updates the existing registration in place, keeping its id, and a fetch
        // follows.
        List<String> ran = StartedServices.run();

        assertEquals("new-token", server.registrations().get("reg-token").get("device_token").getAsString());
        assertEquals("new-token", prefs.getString("authentication", null));
        assertEquals("reg-token", prefs.getString("mobile_id", null));
        assertEquals(Arrays.asList("ServerRegistrationService", "GetAlertsService"), ran.subList(0, 2));
    }

    @Test
    public void fetchedAlertsAreStoredNotifiedAndUpdatedWhenSentAgain() throws Exception {
        registered("reg-fetch");
        List<Intent> refreshes = new ArrayList<>();
        // Counts refresh broadcasts sent over the local broadcast manager after a fetch.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { refreshes.add(intent); }
        }, new IntentFilter("ping4alerts-refresh-alerts-view"));

        // Passing true forces the fetch, skipping the movement and time gate.
        GetAlertsService.init(app, true);
        StartedServices.run();

        assertEquals(4, db().getAlertInfoDao().countOf());
        assertEquals(4, db().getGeometryInfoDao().countOf());
        AlertInfo weather = db().getAlertInfoDao().queryForEq("alert_id", "nyc-weather-1").get(0);
        // The stored body ends with a suffix taken from the alert's CAP description, and a receive
        // time is set.
        assertTrue(weather.getBody(), weather.getBody().endsWith("(CAP description)"));
        assertTrue(weather.getTimeReceived() > 0);
        AlertInfo info = db().getAlertInfoDao().queryForEq("alert_id", "nyc-info-1").get(0);
        assertTrue(info.getAnonymous_tips().isAllow());
        assertEquals(4, alertNotifications().size());
        assertEquals(1, refreshes.size());

        // A new registration at the same position gets the same four alerts from the server.
        registered("reg-fetch-again");
        notifications.cancelAll();
        GetAlertsService.init(app, true);
        StartedServices.run();

        // A second fetch updates the existing rows rather than adding new ones, posts no
        // notifications and keeps the first receive time.
        assertEquals(4, db().getAlertInfoDao().countOf());
        assertEquals(4, db().getGeometryInfoDao().countOf());
        assertEquals(0, alertNotifications().size());
        AlertInfo again = db().getAlertInfoDao().queryForId(weather.get_id());
        assertEquals(weather.getTimeReceived(), again.getTimeReceived());
        assertEquals("NOAA-Nat'l Weather Service", again.getAgency().getName());
        assertTrue(db().getAlertInfoDao().queryForId(info.get_id()).getAnonymous_tips().isAllow());
    }

    @Test
    public void aBeachAlertWithItsOwnSoundIsStoredAndNotifiedWithTheAlertAfterIt() throws Exception {
        // Shared tail of both alerts: started a minute ago, ending in an hour, with one circle
        // geometry near the position set below.
        String area = ",\"starts_in_s\":-60,\"ends_in_s\":3600,\"severity\":\"moderate\",\"enabled\":true,\"override_mute\":false,"
                + "\"agency\":{\"name\":\"Miami Beach Patrol\"},\"geometries\":[{\"type\":\"C\",\"shape_data\":\"25.79000,-80.13000:2000\"}]}";
        server.addAlert("{\"id\":\"mia-beach-1\",\"title\":\"Rip currents\",\"body\":\"Stay out of the water.\",\"alert_type\":\"beach\","
                + "\"classification\":\"beach\",\"sound\":\"https://localhost/sounds/horn.wav\"" + area);
        server.addAlert("{\"id\":\"mia-info-1\",\"title\":\"Causeway closed\",\"body\":\"Use the bridge.\",\"alert_type\":\"info\","
                + "\"classification\":\"info\",\"sound\":\"default\"" + area);
        registered("reg-beach");
        // The stored position moves to the alerts' area so the fetch covers them.
        prefs.edit().putFloat("CurrentLatitude", 25.79f).putFloat("CurrentLongitude", -80.13f).commit();

        GetAlertsService.init(app, true);
        StartedServices.run();

        assertEquals(2, db().getAlertInfoDao().countOf());
        // Both alerts are stored and notified, the one with its own sound URL and the one using
        // the default sound.
        assertEquals(2, alertNotifications().size());
    }

    @Test
    public void aNonForcedFetchWaitsForAMoveOfOver200mAndOver30s() throws Exception {
        registered("reg-gate");
        GetAlertsService.init(app);
        StartedServices.run();
        assertEquals(4, db().getAlertInfoDao().countOf());

        // Latitude plus 0.01 degrees is about 1.1 km, but the last update was moments ago, so the
        // server keeps the old position.
        prefs.edit().putFloat("CurrentLatitude", 40.7228f).commit();
        GetAlertsService.init(app);
        StartedServices.run();
        assertEquals("40.71280,-74.00600", server.registrations().get("reg-gate").get("location").getAsString());

        // Backdating the last update by 60 s clears the time gate, so the new position is sent.
        prefs.edit().putLong("last-location-update-time-ms", System.currentTimeMillis() - 60000).commit();
        GetAlertsService.init(app);
        StartedServices.run();
        assertEquals("40.72280,-74.00600", server.registrations().get("reg-gate").get("location").getAsString());
    }

    @Test
    public void aFetchStopsOnlyOnceItsResponseIsStored() throws Exception {
        registered("reg-wait");
        Intent fetch = new Intent(app, GetAlertsService.class).putExtra(GetAlertsService.FORCE_FETCH, true);
        // The service is started directly, so the test can watch it stop itself.
        GetAlertsService service = Robolectric.buildService(GetAlertsService.class, fetch).create().startCommand(0, 1).get();
        // Idles and sleeps for at most 300 rounds of 20 ms, about 6 s, until the service calls
        // stopSelf.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // By the time it stops, all four fetched alerts are in the database.
        assertEquals(4, db().getAlertInfoDao().countOf());
    }

    @Test
    public void eachNotificationOpensItsOwnAlertAndAMuteOverridePlaysItsSound() throws Exception {
        registered("reg-notify");
        GetAlertsService.init(app, true);
        List<String> ran = StartedServices.run();

        List<Notification> posted = alertNotifications();
        assertEquals(4, posted.size());
        for (Notification n : posted) {
            Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
            // The last intent behind a notification's content intent opens the alert's details
            // screen and carries its database id as AlertID.
            Intent details = opens[opens.length - 1];
            AlertInfo alert = db().getAlertInfoDao().queryForId(details.getIntExtra("AlertID", 0));
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), alert.getTitle());
        }
        // A mute-override alert among the fetched ones starts PlayAlertService, which asks for
        // transient audio focus.
        assertTrue(ran.contains("PlayAlertService"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    /** The app as it starts with an alert setting stored for weather warnings. */
    public static class StartWithWarningSetting extends GlobalState {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("warning", "{\"filename\":\"chime\","
                    + "\"enabled\":true,\"repeat\":1,\"vibration\":{\"enabled\":true,\"bursts\":3,\"repeat_interval\":5}}")
                    .putString("watch", "{\"filename\":\"none\",\"enabled\":true,\"repeat\":1}").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = StartWithWarningSetting.class)
    public void alertTypeChannelsAreMadeAtStartWithTheStoredSoundAndVibration() {
        List<String> ids = new ArrayList<>();
        for (NotificationChannel channel : notifications.getNotificationChannels()) ids.add(channel.getId());
        // Six alert type channels plus test, background task and other channels make nine.
        assertEquals(9, ids.size());
        assertTrue(ids.containsAll(Arrays.asList("info-notif-channel", "public-safety-notif-channel", "weather-warning-notif-channel",
                "weather-watch-notif-channel", "weather-advisory-notif-channel", "weather-statement-notif-channel",
                "test-notif-channel", NotificationUtils.BACKGROUND_TASK_CHANNEL, NotificationUtils.OTHER_CHANNEL)));
        // A type with no stored setting gets the sonar sound.
        assertEquals(NotificationUtils.getResource(app, R.raw.sonar), notifications.getNotificationChannel("info-notif-channel").getSound());

        NotificationChannel warning = notifications.getNotificationChannel("weather-warning-notif-channel");
        assertEquals(NotificationUtils.getResource(app, R.raw.chime), warning.getSound());
        // Three bursts give a vibration pattern of three 500 ms values, as asserted.
        assertTrue(Arrays.equals(new long[] {500, 500, 500}, warning.getVibrationPattern()));
        // The sound "none" makes a channel without sound.
        assertNull(notifications.getNotificationChannel("weather-watch-notif-channel").getSound());
    }

    @Test
    public void aTestPushShowsTheSampleNotificationAndAnyOtherFetches() {
        FcmMessageHandler handler = Robolectric.buildService(FcmMessageHandler.class).create().get();

        // A Test classification posts the sample notification as id 1 on the test channel, titled
        // with the message.
        handler.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("classification", "Test").addData("some_message", "Hello there").build());
        Notification sample = shadowOf(notifications).getNotification(1);
        assertEquals("Hello there", sample.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("test-notif-channel", sample.getChannelId());
        // An empty classification replaces notification 1 with the default test title, and neither
        // message starts a service.
        handler.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("classification", "").build());
        assertEquals("Test Push Notification", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).peekNextStartedService());

        // Any other classification starts a forced fetch.
        handler.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("classification", "weather").addData("alert_id_as_int", "7").build());
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(GetAlertsService.class.getName(), fetch.getComponent().getClassName());
        assertTrue(fetch.getBooleanExtra(GetAlertsService.FORCE_FETCH, false));
    }

    @Test
    public void leavingTheFenceResyncsAndActivitiesSetTheFenceRadius() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationSyncService.init(app);
        StartedServices.run();
        // The PendingIntent that the sync handed to the geofencing client.
        PendingIntent fence = ShadowGeofencingClient.getPendingIntent();

        // An enter transition starts nothing, while an exit transition starts a new location sync.
        fence.send(app, 0, ShadowGeofencingClient.transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, location(40.72, -74.0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
        fence.send(app, 0, ShadowGeofencingClient.transitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, location(40.72, -74.0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityRecognitionIntentService.initActivityRecognitionService(app);
        // Activity updates are requested every 20 minutes.
        assertEquals(20 * 60 * 1000, ShadowActivityRecognitionClient.getIntervalMillis());
        // Each step pairs a detected activity with the radius expected after it; still after a
        // vehicle keeps 4800, cycling sets 1200 and walking sets 250.
        int[][] steps = {{DetectedActivity.IN_VEHICLE, 4800}, {DetectedActivity.STILL, 4800}, {DetectedActivity.ON_BICYCLE, 1200},
                {DetectedActivity.IN_VEHICLE, 4800}, {DetectedActivity.WALKING, 250}};
        for (int[] step : steps) {
            ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(step[0], 90),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
            ShadowActivityRecognitionClient.getPendingIntent().send(app, 0, ShadowActivityRecognitionClient.resultIntent(result));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(step[1], prefs.getInt(LocationSyncService.GEOFENCE_RADIUS_KEY, 0));
            Intent started = shadowOf(app).getNextStartedService();
            // Only leaving a vehicle (for the bicycle, then on foot) resyncs.
            assertEquals(step[0] == DetectedActivity.ON_BICYCLE || step[0] == DetectedActivity.WALKING, started != null);
        }
    }

    /**
     * Sonar played twice at custom level 7 with one vibration burst.
     */
    private static final NWSAlertSetting TWO_PLAYS_AT_LEVEL_7 = new Gson().fromJson("{\"filename\":\"sonar\",\"repeat\":2,"
            + "\"custom_volume\":true,\"custom_volume_level\":7,\"vibration\":{\"enabled\":true,\"bursts\":1,\"repeat_interval\":1}}",
            NWSAlertSetting.class);

    private ServiceController<PlayAlertService> playSonar() {
        // init only queues the intent; the service is built from that intent and driven through
        // create and startCommand by hand.
        PlayAlertService.init(app, NotificationUtils.getResource(app, R.raw.sonar), true, TWO_PLAYS_AT_LEVEL_7);
        ServiceController<PlayAlertService> service = Robolectric.buildService(PlayAlertService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        return service;
    }

    /** Waits up to 5 s for the service's loading thread. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Sleeps in 20 ms steps for up to 250 rounds without idling the looper, and returns the
        // final check so the caller can assert on it.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        return done.getAsBoolean();
    }

    @Test
    public void anAlertSoundRepeatsAfterItsIntervalAndASecondStartReplacesIt() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, so the first, second and third players can be
        // checked in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume before any play, which destroy must restore.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        ServiceController<PlayAlertService> service = playSonar();
        ShadowMediaPlayer first = shadowOf(players.get(0));
        assertTrue(await(first::isReallyPlaying));
        // Level 7 of 7 is the stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The 1 s wait after the first play runs on the main looper's clock, not as a sleep in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The first play ends after its 1000 ms duration.
        assertFalse(first.isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the 1 s wait the second of the two plays starts.
        assertTrue(first.isReallyPlaying());

        // A second start releases the first player, plays its own sound twice and restores the volume from before both.
        service.startCommand(0, 2);
        // The first player has been released.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        ShadowMediaPlayer second = shadowOf(players.get(1));
        assertTrue(await(second::isReallyPlaying));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Timeline of the second start: 1000 ms play, 1000 ms wait, 1000 ms play; after 1 s it is
        // still running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 3 s in all both plays are done and the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // getDuration reports the single file's 1000 ms using a third player, which it releases.
        assertEquals(1000, SoundUtils.getDuration(app, TWO_PLAYS_AT_LEVEL_7));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
    }

    @Test
    public void anAlertSoundThatCannotPlayEndsTheServiceAndLeavesTheVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume set to 8 and the next audio focus request denied.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ServiceController<PlayAlertService> denied = playSonar();
        // With focus denied the service stops itself off the main thread, so the test waits for
        // it.
        assertTrue(await(() -> shadowOf(denied.get()).isStoppedBySelf()));
        denied.destroy();

        // During an off-hook call the service stops during startCommand, with no wait needed.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ServiceController<PlayAlertService> inCall = playSonar();
        assertTrue(shadowOf(inCall.get()).isStoppedBySelf());
        inCall.destroy();
        // Neither failed start changed the volume from 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aMuteOverrideAlertOfAnUnknownTypeStillPlaysItsSound() throws Exception {
        // An alert of type drill, which has no type of its own, with override_mute true.
        server.addAlert("{\"id\":\"chi-drill-1\",\"title\":\"Drill\",\"body\":\"Only a drill.\",\"alert_type\":\"drill\",\"classification\":\"drill\","
                + "\"sound\":\"https://localhost/sounds/siren.wav\",\"starts_in_s\":-60,\"ends_in_s\":3600,\"severity\":\"low\",\"enabled\":true,\"override_mute\":true,"
                + "\"agency\":{\"name\":\"City\"},\"geometries\":[{\"type\":\"C\",\"shape_data\":\"41.88000,-87.63000:2000\"}]}");
        registered("reg-drill");
        // The stored position moves to the drill's area so the fetch returns it.
        prefs.edit().putFloat("CurrentLatitude", 41.88f).putFloat("CurrentLongitude", -87.63f).commit();

        GetAlertsService.init(app, true);
        List<String> ran = StartedServices.run();

        assertEquals(1, alertNotifications().size());
        // The alert is notified and its sound plays even though its type is unknown.
        assertTrue(ran.contains("PlayAlertService"));
    }
}
