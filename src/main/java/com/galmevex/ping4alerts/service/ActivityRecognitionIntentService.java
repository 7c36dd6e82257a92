/*
 * Despite its name, a broadcast receiver that tunes the stored geofence radius from detected user
 * activity. initActivityRecognitionService asks Play Services to deliver activity results to this
 * receiver through a PendingIntent, and on failure stores the small radius. Each delivered result
 * maps the most probable activity to a radius and stores it under GEOFENCE_RADIUS_KEY. It restarts
 * LocationSyncService when the radius drops from the large vehicle value.
 */
package com.galmevex.ping4alerts.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Adjust the geofence radius based on the user's detected activity
 */
public class ActivityRecognitionIntentService extends BroadcastReceiver
{
    private static final Logger log = LoggerFactory.getLogger(ActivityRecognitionIntentService.class);

    /*
    Request activity recognition updates every 20 minutes.
    On failure, fall back to the smallest geofence radius.
     */
    public static void initActivityRecognitionService(final Context context)
    {
        ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(context);
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent,
        // updating its extras instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The interval is 20 minutes, 1,200,000 ms.
        Task<Void> task = activityRecognitionClient.requestActivityUpdates(TimeUnit.MINUTES.toMillis(20), pendingIntent);

        task.addOnSuccessListener((result) -> log.info("Connected to user activity updates"));
        task.addOnFailureListener((e) -> {
            final String error = String.format(Locale.US, "Error connecting to user activity updates: %s", e.getMessage());
            log.error(error);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The fallback keeps a radius stored even when no activity results will arrive.
            sharedPreferences.edit().putInt(LocationSyncService.GEOFENCE_RADIUS_KEY, LocationSyncService.GEOFENCE_SMALL_RADIUS).apply();
        });
    }

    /*
    We'll try to estimate the radius based on whether we think we are driving/biking/walking.
     */
    private int determineGeofenceRadiusByActivity(final DetectedActivity activity)
    {
        // -1 marks an activity with no mapping, such as STILL, TILTING or UNKNOWN, which fall to
        // default.
        int geofenceRadius = -1;
        switch (activity.getType())
        {
            case DetectedActivity.IN_VEHICLE:
                geofenceRadius = LocationSyncService.GEOFENCE_LARGE_RADIUS;
                break;
            case DetectedActivity.ON_BICYCLE:
                geofenceRadius = LocationSyncService.GEOFENCE_MED_RADIUS;
                break;
            case DetectedActivity.RUNNING:
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
                geofenceRadius = LocationSyncService.GEOFENCE_SMALL_RADIUS;
                break;
            default:
                break;
        }

        return geofenceRadius;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Intents without an activity result are ignored.
        if (ActivityRecognitionResult.hasResult(intent))
        {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Read before the new radius is written so the change since the last result can be
            // seen; a missing value reads as 0.
            int previousGeofenceRadius = preferences.getInt(LocationSyncService.GEOFENCE_RADIUS_KEY, 0);

            int geofenceRadius = determineGeofenceRadiusByActivity(mostProbableActivity);
            // Only a radius at or above GEOFENCE_MINIMUM_RADIUS is stored; otherwise the stored
            // radius and location sync are left as they were.
            if (geofenceRadius >= LocationSyncService.GEOFENCE_MINIMUM_RADIUS)
            {
                preferences.edit().putInt(LocationSyncService.GEOFENCE_RADIUS_KEY, geofenceRadius).apply();

                // Let's update the location to run any geofence checks
                //
                // We'll only run if the previous activity was "in vehicle" and now we're doing
                // something else.
                if (previousGeofenceRadius == LocationSyncService.GEOFENCE_LARGE_RADIUS &&
                    geofenceRadius != LocationSyncService.GEOFENCE_LARGE_RADIUS)
                {
                    // Going from IN_VEHICLE to WALKING, say, stores the small radius and reaches
                    // this restart; going from WALKING to IN_VEHICLE stores the large radius with
                    // no restart.
                    log.info("Seems like we aren't in a car anymore, let's update our location");
                    LocationSyncService.init(context);
                }
            }
        }
    }
}
