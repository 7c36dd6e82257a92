/*
 * Receives geofencing broadcasts and, on an exit transition, starts the location sync service if
 * fine location permission is still granted. A broadcast whose event reports an error is only
 * logged with its error code. Enter, dwell or any other transition is dropped without any action.
 * onReceive does all its work per broadcast and keeps no state between calls.
 */
package com.galmevex.ping4alerts.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.galmevex.ping4alerts.service.LocationSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeofenceTransitionsIntentService extends BroadcastReceiver {
    private static Logger log = LoggerFactory.getLogger(GeofenceTransitionsIntentService.class);

    public GeofenceTransitionsIntentService() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rebuilds the geofencing event from the extras packed into the broadcast intent.
        final GeofencingEvent geo = GeofencingEvent.fromIntent(intent);
        if (geo.hasError()) {
            final int code = geo.getErrorCode();
            log.error("Error in geofencing event {}", code);
        } else {
            int transition = geo.getGeofenceTransition();
            // Only a transition equal to GEOFENCE_TRANSITION_EXIT starts a sync; all others are
            // ignored.
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // only start the sync service if location permission is still granted
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    log.info("Geofence Exited, starting location sync service");
                    // Sync is started through the service's static init using the context this
                    // receiver was given.
                    LocationSyncService.init(context);
                } else {
                    log.info("Geofence Exited, but location permissions have since been denied.");
                }
            }
        }
    }
}
