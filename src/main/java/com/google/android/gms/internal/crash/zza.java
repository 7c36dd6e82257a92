/*
 * Gives the binder proxy three longer names for the inherited zaa and zab calls, each forwarding
 * its arguments unchanged and returning what the superclass returns. The constructor passes the
 * binder and descriptor straight to the superclass.
 */
package com.google.android.gms.internal.crash;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;

/**
 * Binder proxy base for this package. The parcel work stays in zaa; these are the names zzn
 * calls, each handing straight to zaa's own method.
 */
public class zza extends zaa {
    protected zza(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }

    protected final Parcel obtainAndWriteInterfaceToken() {
        return this.zaa();
    }

    protected final void transactAndReadExceptionReturnVoid(int code, Parcel data) throws RemoteException {
        this.zab(code, data);
    }

    /**
     * The returned parcel is whatever the inherited two-argument zaa hands back.
     */
    protected final Parcel transactAndReadException(int code, Parcel data) throws RemoteException {
        return this.zaa(code, data);
    }
}
