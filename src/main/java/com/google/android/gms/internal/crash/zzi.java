/*
 * Passes one boolean enabled flag to the crash API through zzm.zzb(boolean), which zzn sends as
 * transaction 8. The value is repeated in the failure message.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.RemoteException;

import com.google.firebase.crash.FirebaseCrash;

public final class zzi extends zzc {
    private final boolean enabled;

    public zzi(Context context, FirebaseCrash.zza callback, boolean enabled) {
        super(context, callback);
        this.enabled = enabled;
    }

    @Override
    protected final String getErrorMessage() {
        return "Failed to set crash enabled to " + this.enabled;
    }

    @Override
    protected final void zzd(zzm api) throws RemoteException {
        api.zzb(this.enabled);
    }
}
