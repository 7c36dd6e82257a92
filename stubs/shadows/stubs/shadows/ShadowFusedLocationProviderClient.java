package stubs.shadows;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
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
 * Stand-in for the fused location provider, which cannot run here: it binds to the Play services
 * app for fixes. The device location is whatever a test set with setLocation (none at the start);
 * getLastLocation answers it, and every subscribed callback gets it as a LocationResult, posted on
 * the looper it subscribed with, when subscribing and whenever a test sets a new location.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    static final class State {
        Location location;
        final List<LocationRequest> requests = new ArrayList<>();
        final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    }

    private static State state() {
        return PerTest.get(State.class, State::new);
    }

    /** Sets the device location (null for none) and posts it to every subscribed callback. */
    public static void setLocation(Location location) {
        state().location = location;
        state().callbacks.forEach((callback, looper) -> deliver(callback, looper));
    }

    /** Every LocationRequest passed to requestLocationUpdates in this test, oldest first. */
    public static List<LocationRequest> getLocationRequests() {
        return Collections.unmodifiableList(state().requests);
    }

    /** The callbacks subscribed now, i.e. requested and not yet removed. */
    public static List<LocationCallback> getActiveCallbacks() {
        return new ArrayList<>(state().callbacks.keySet());
    }

    /**
     * Answers the location last set, in a task already complete, not a cached fix from the device.
     */
    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(state().location);
    }

    /**
     * The request is only recorded: its interval, priority and other settings change nothing,
     * whereas the real client uses them to decide how often and how precisely to report.
     */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper();
        state().requests.add(request);
        state().callbacks.put(callback, target);
        deliver(callback, target);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        state().callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    /** Posts the current location, if any, unless the callback was removed by then. */
    private static void deliver(LocationCallback callback, Looper looper) {
        Location location = state().location;
        if (location == null) {
            return;
        }
        new Handler(looper).post(() -> {
            if (state().callbacks.get(callback) == looper) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
    }
}
