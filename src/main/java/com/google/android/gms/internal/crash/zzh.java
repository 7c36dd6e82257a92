package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.RemoteException;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Sends a single app-state flag.
 */
public final class zzh extends zzc {
    private final boolean state;

    public zzh(Context context, FirebaseCrash.zza callback, boolean state) {
        super(context, callback);
        this.state = state;
    }

    @Override
    protected final String getErrorMessage() {
        boolean state = this.state;
        // Initial capacity 30 is the 25-character prefix plus "false" (5), the longest possible
        // value.
        return (new StringBuilder(30)).append("Failed to setAppState to ").append(state).toString();
    }

    @Override
    protected final void zzd(zzm api) throws RemoteException {
        api.zza(this.state);
    }
}
