/*
 * Logs an analytics event through the crash API by storing an event name, timestamp and parameter
 * bundle. When zzd runs, it passes them to zzm.zza(String, long, Bundle), which zzn sends as
 * transaction 7.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.firebase.crash.FirebaseCrash;

public final class zzd extends zzc {
    private final String name;
    private final long timestamp;
    private final Bundle params;

    public zzd(Context context, FirebaseCrash.zza callback, String name, long timestamp, Bundle params) {
        super(context, callback);
        this.name = name;
        this.timestamp = timestamp;
        this.params = params;
    }

    @Override
    protected final void zzd(zzm api) throws RemoteException {
        api.zza(this.name, this.timestamp, this.params);
    }

    @Override
    protected final String getErrorMessage() {
        return "Failed to log analytics event";
    }

    /**
     * Returns true unconditionally for this task.
     */
    @Override
    protected final boolean zzk() {
        return true;
    }
}
