package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.RemoteException;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Sends the crash-enabled flag.
 */
public final class zzi extends zzc {
    private final boolean enabled;

    public zzi(Context context, FirebaseCrash.zza callback, boolean enabled) {
        super(context, callback);
        this.enabled = enabled;
    }

    @Override
    protected final String getErrorMessage() {
        boolean enabled = this.enabled;
        // Initial capacity 36 is the 31-character prefix plus "false" (5).
        return (new StringBuilder(36)).append("Failed to set crash enabled to ").append(enabled).toString();
    }

    @Override
    protected final void zzd(zzm api) throws RemoteException {
        api.zzb(this.enabled);
    }
}
