/*
 * Turns each analytics message into a zzd task submitted to the shared executor. It reads the
 * event from the extras on the calling thread and runs nothing remote itself. The task later gets
 * the crash api from the same callback that zzc uses.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hands each analytics event to the crash api as a zzd task on the executor. The extras carry
 * the event as "name" (required), "timestamp" (millis, default now) and "params" (a bundle,
 * default empty); extras without a name are dropped.
 */
final class zzr implements AnalyticsConnector.AnalyticsConnectorListener {
    private final Context context;
    private final ExecutorService executor;
    private final FirebaseCrash.zza callback;

    zzr(Context context, ExecutorService executor, FirebaseCrash.zza callback) {
        this.context = context;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public final void onMessageTriggered(int id, Bundle extras) {
        // A null extras bundle is treated like one without a name, so the event is dropped
        // silently.
        String name = extras == null ? null : extras.getString("name");
        if (name == null) {
            return;
        }
        // getLong falls back only when the key is absent. A missing timestamp therefore becomes
        // the moment the message arrived, not the later moment the task runs.
        long timestamp = extras.getLong("timestamp", System.currentTimeMillis());
        Bundle params = extras.getBundle("params");
        try {
            // A missing params bundle is replaced by a fresh empty one, so the task never gets
            // null.
            this.executor.submit(new zzd(this.context, this.callback, name, timestamp, params == null ? new Bundle() : params));
        } catch (RejectedExecutionException e) {
            Log.e("FirebaseCrash", "Failed to log analytics event", e);
        }
    }
}
