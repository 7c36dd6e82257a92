/*
 * Passes an instance id string to the crash API through zzm.zzb(String). zzn writes it with
 * Parcel.writeString and sends it as transaction 6, and the same id is echoed in the failure
 * message.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.RemoteException;

import com.google.firebase.crash.FirebaseCrash;

public final class zzj extends zzc {
    private final String instanceId;

    public zzj(Context context, FirebaseCrash.zza callback, String instanceId) {
        super(context, callback);
        this.instanceId = instanceId;
    }

    @Override
    protected final String getErrorMessage() {
        // A null id is written as "null", so the message never throws.
        return "Failed to set InstanceId to " + this.instanceId;
    }

    @Override
    protected final void zzd(zzm api) throws RemoteException {
        api.zzb(this.instanceId);
    }
}
