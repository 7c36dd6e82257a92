/*
 * Gets the device's location, registers an exit-only geofence around it, saves the coordinates and
 * then starts server registration, all while running in the foreground. onHandleIntent shows a
 * progress notification and calls getLocation, which uses the fused provider's last known fix or,
 * if that is null, subscribes to high-accuracy updates through locationCallback. Each fix goes to
 * the OnLocation lambda. That lambda reads the radius preference, adds the geofence using
 * getGeofencePendingIntent, stores latitude, longitude and accuracy in Globals, starts
 * ServerRegistrationService and calls finishService. finishService removes any update subscription
 * and leaves the foreground. Without fine location permission the service goes straight to
 * registration.
 */
package com.galmevex.ping4alerts.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.P4D.uxActivity.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.galmevex.ping4alerts.events.GeofenceTransitionsIntentService;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSyncService extends IntentService
{
    private final static String TAG = "LocationSyncService";
    /**
     * Every geofence is added under this one request id, so adding a new fence replaces the
     * earlier one instead of adding another.
     */
    private final static String GEOFENCE_ID = "only-geofence-that-should-exist";
    final static Logger log = LoggerFactory.getLogger(LocationSyncService.class);
    /**
     * Request code for the geofence PendingIntent; the same code and intent make getBroadcast
     * return a matching PendingIntent on every run.
     */
    private static final int GEOFENCE_REQUEST_CODE = 0;
    /**
     * Built lazily by getGeofencePendingIntent and reused for the lifetime of this service
     * instance.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Non-null only while a location-update subscription is active; getLocation checks it so it
     * never subscribes twice, and finishService uses it to unsubscribe.
     */
    private LocationCallback locationCallback;
    /**
     * Preference key for the geofence radius in meters; onHandleIntent falls back to
     * GEOFENCE_MINIMUM_RADIUS (250) when no value is stored.
     */
    public static final String GEOFENCE_RADIUS_KEY = "geofence-radius-key";
    public static final int GEOFENCE_SMALL_RADIUS = 250;
    public static final int GEOFENCE_MED_RADIUS = 1200; // 1200 meters is 3/4 mile
    public static final int GEOFENCE_LARGE_RADIUS = 4800;
    public static final int GEOFENCE_MINIMUM_RADIUS = 250;

    public LocationSyncService()
    {
        super("LocationSyncService");
    }

    /**
     * Builds a circle of radius meters centred on the fix. It never expires and reports only
     * exits, so leaving the area is the only event that fires.
     */
    private Geofence createGeofence(Location location, int radius)
    {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(GEOFENCE_ID);
        builder.setCircularRegion(location.getLatitude(), location.getLongitude(), radius);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        return builder.build();
    }

    /**
     * With INITIAL_TRIGGER_EXIT, an exit fires at once if the device is already outside the fence
     * when it is added. The fence is centred on the current fix, so the device normally starts
     * inside it.
     */
    private GeofencingRequest createGeofencingRequest(Geofence geofence)
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Can run more than once for one service instance, from the update callback, the location
     * lambda or the failure listener. The null check means later calls only leave the foreground,
     * and stopForeground(true) also removes the progress notification.
     */
    final void finishService()
    {
        // If we initiated a fresh location call, then we need to stop it since we got a location.
        if (locationCallback != null)
        {
            log.info("Unsubscribing from location updates");
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
            // Clearing the field lets a later getLocation subscribe again, and keeps a repeated
            // finishService from unsubscribing twice.
            locationCallback = null;
        }
        stopForeground(true);
    }

    private PendingIntent getGeofencePendingIntent()
    {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null)
        {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // FLAG_UPDATE_CURRENT specifies that if a previous
        // PendingIntent already exists, then the current one
        // should replace it.
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, GEOFENCE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    /**
     * Calls onLocation only with a non-null fix. Without fine location permission it only returns;
     * when getLastLocation fails, registration runs with the stored coordinates and the service
     * finishes.
     */
    private void getLocation(final OnLocation onLocation)
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // The task completes asynchronously. Its listeners run after the call returns, so
        // getLocation itself never yields a location.
        Task<Location> lastLocationTask = LocationServices.getFusedLocationProviderClient(this).getLastLocation();
        lastLocationTask.addOnSuccessListener(ll -> {
            if (ll != null)
            {
                onLocation.received(ll);
            }
            else
            {
                // Standard case - the last location is null, so have it get an actual location
                if (locationCallback == null)
                {
                    log.info("Last location was null, subscribing to location updates to get the initial location");
                    locationCallback = new LocationCallback()
                    {
                        @Override
                        public void onLocationResult(LocationResult locationResult)
                        {
                            if (locationResult != null)
                            {
                                Location ll = locationResult.getLastLocation();
                                if (ll != null)
                                {
                                    onLocation.received(ll);
                                }
                                else
                                {
                                    log.error("Couldn't get a location from requestLocationUpdates");
                                    LocationSyncService.this.finishService();
                                }
                            }
                            else
                            {
                                log.error("Location results from requestLocationUpdates is null");
                                LocationSyncService.this.finishService();
                            }
                        }
                    };
                    // Asks for a high-accuracy fix every 5000 ms, accepting updates as often as
                    // every 1000 ms. Only the first delivered fix matters, because onLocation ends
                    // in finishService, which removes this subscription.
                    LocationRequest request = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(TimeUnit.SECONDS.toMillis(5))
                            .setFastestInterval(TimeUnit.SECONDS.toMillis(1));
                    // Updates are delivered on the main thread's looper, which keeps running after
                    // onHandleIntent has returned.
                    LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
                }
            }
        });
        lastLocationTask.addOnFailureListener((ex) -> {
            log.error(String.format(Locale.US, "Failed to get the last location %s", ex.getMessage()));
            // Registration still runs on failure, using whatever coordinates were stored in
            // Globals earlier.
            ServerRegistrationService.init(this);
            finishService();
        });
    }

    /**
     * Indeterminate progress bar (0, 0, true) at minimum priority on the shared background
     * channel, shown while the location is found.
     */
    private Notification getNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-task-notification-channel");
        builder.setSmallIcon(R.drawable.ic_stat_ping4_white);
        builder.setOnlyAlertOnce(true); // so when data has changed don't alert again
        builder.setProgress(0, 0, true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle("Checking Location...");
        return builder.build();
    }

    /**
     * startForegroundService requires the service to call startForeground soon after it starts,
     * which onHandleIntent does first.
     */
    public static void init(Context context)
    {
        Intent intent = new Intent(context, LocationSyncService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Notification notification = getNotification();
        // ensure we use a different id, so the progress shows
        int id = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
        startForeground(id, notification);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // The lambda runs only after a fix arrives, possibly after onHandleIntent has
            // returned, so everything after the fix happens inside it.
            getLocation(location -> {
                log.info("Got new location lat:" + location.getLatitude() + ", lng: " + location.getLongitude());
                // Setup the preferences.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // For example, if 1200 is stored under the key, this builds a 1200 meter fence; if
                // nothing is stored, it builds a 250 meter fence.
                int radiusSize = preferences.getInt(GEOFENCE_RADIUS_KEY, GEOFENCE_MINIMUM_RADIUS);
                Geofence geofence = createGeofence(location, radiusSize);
                log.info(radiusSize + " meter geofence created around device");
                GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);
                // Because of the fixed request id, this replaces the fence from the previous run
                // instead of adding another one.
                geofencingClient.addGeofences(createGeofencingRequest(geofence), getGeofencePendingIntent());
                Globals.setUserLongitude(this, location.getLongitude());
                Globals.setUserLatitude(this, location.getLatitude());
                Globals.setUserAccuracy(this, location.getAccuracy());
                // Runs after the coordinates are saved, because registration reads the latitude
                // and longitude from Globals when it builds its request.
                ServerRegistrationService.init(this);
                finishService();
            });
        }
        else
        {
            ServerRegistrationService.init(this);
            finishService();
        }
    }
}
