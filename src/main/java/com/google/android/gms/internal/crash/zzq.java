/*
 * Reports crashes to analytics through an AnalyticsConnector. zza(boolean, long) logs a crash
 * event whose bundle holds a fatal flag and a timestamp. zza(Context, ExecutorService, callback)
 * registers a zzr listener under the same "crash" origin.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.ExecutorService;

public final class zzq {
    private final AnalyticsConnector connector;

    public zzq(AnalyticsConnector connector) {
        this.connector = connector;
    }

    public final void zza(boolean fatal, long timestamp) {
        Bundle bundle = new Bundle();
        // The flag is stored as an int, so fatal true becomes 1 and false becomes 0.
        bundle.putInt("fatal", fatal ? 1 : 0);
        bundle.putLong("timestamp", timestamp);
        // Logged under origin "crash" with the event name "_ae".
        this.connector.logEvent("crash", "_ae", bundle);
    }

    public final void zza(Context context, ExecutorService executor, FirebaseCrash.zza callback) {
        this.connector.registerAnalyticsConnectorListener("crash", new zzr(context, executor, callback));
    }
}
