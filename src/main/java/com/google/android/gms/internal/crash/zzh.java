/*
 * Passes one boolean app state to the crash API through zzm.zza(boolean), which zzn sends as
 * transaction 10. The same value appears in the failure message.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.RemoteException;

import com.google.firebase.crash.FirebaseCrash;

public final class zzh extends zzc {
    private final boolean state;

    public zzh(Context context, FirebaseCrash.zza callback, boolean state) {
        super(context, callback);
        this.state = state;
    }

    @Override
    protected final String getErrorMessage() {
        return "Failed to setAppState to " + this.state;
    }

    @Override
    protected final void zzd(zzm api) throws RemoteException {
        api.zza(this.state);
    }
}
