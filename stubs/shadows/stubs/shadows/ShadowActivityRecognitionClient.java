package stubs.shadows;

import android.app.PendingIntent;
import android.content.Intent;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the activity recognition client, which cannot run here: it subscribes through the
 * Play services app. Requests always succeed and are recorded. A test reports an activity by
 * sending the recorded PendingIntent with resultIntent(...) as its fill-in intent.
 */
@Implements(ActivityRecognitionClient.class)
public class ShadowActivityRecognitionClient {
    static final class State {
        PendingIntent pendingIntent;
        long intervalMillis = -1;
    }

    private static State state() {
        return PerTest.get(State.class, State::new);
    }

    /** The PendingIntent of the last requestActivityUpdates call, or null. */
    public static PendingIntent getPendingIntent() {
        return state().pendingIntent;
    }

    /** The interval of the last requestActivityUpdates call, or -1. */
    public static long getIntervalMillis() {
        return state().intervalMillis;
    }

    /** Builds the extra ActivityRecognitionResult.hasResult / extractResult read. */
    public static Intent resultIntent(ActivityRecognitionResult result) {
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
    }

    /**
     * The interval is only recorded: the real client sends the PendingIntent about that often,
     * while this one never sends it, and its task is already complete instead of completing later.
     */
    @Implementation
    protected Task<Void> requestActivityUpdates(long intervalMillis, PendingIntent pendingIntent) {
        state().intervalMillis = intervalMillis;
        state().pendingIntent = pendingIntent;
        return Tasks.forResult(null);
    }
}
