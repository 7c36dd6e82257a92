package stubs.shadows;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the geofencing client, which cannot run here: it registers fences with the Play
 * services app. Adding always succeeds and is recorded; a fence replaces an earlier one with the
 * same request id, as on a device. A test raises a transition by sending the recorded PendingIntent
 * with transitionIntent(...) as its fill-in intent.
 */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {
    static final class State {
        final List<GeofencingRequest> requests = new ArrayList<>();
        final Map<String, Geofence> fences = new LinkedHashMap<>();
        PendingIntent pendingIntent;
    }

    private static State state() {
        return PerTest.get(State.class, State::new);
    }

    /** Every GeofencingRequest passed to addGeofences in this test, oldest first. */
    public static List<GeofencingRequest> getGeofencingRequests() {
        return Collections.unmodifiableList(state().requests);
    }

    /** The registered fences, one per request id. */
    public static List<Geofence> getGeofences() {
        return new ArrayList<>(state().fences.values());
    }

    /** The PendingIntent of the last addGeofences call, or null. */
    public static PendingIntent getPendingIntent() {
        return state().pendingIntent;
    }

    /**
     * Builds the extras GeofencingEvent.fromIntent reads: a transition such as
     * Geofence.GEOFENCE_TRANSITION_EXIT and the location that triggered it.
     */
    public static Intent transitionIntent(int transition, Location triggeringLocation) {
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.triggering_location", triggeringLocation);
    }

    /**
     * Nothing is checked: the real client fails past 100 fences per app or when location is
     * unavailable, and sends the PendingIntent itself on an initial trigger or a crossing, which
     * this one never does.
     */
    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        state().requests.add(request);
        for (Geofence fence : request.getGeofences()) {
            state().fences.put(fence.getRequestId(), fence);
        }
        state().pendingIntent = pendingIntent;
        return Tasks.forResult(null);
    }
}
