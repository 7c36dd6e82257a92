package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder proxies. Each outgoing parcel begins with the descriptor, and the remote side
 * checks it.
 */
public class zaa implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected zaa(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    // Obtains a parcel with the interface token already written.
    protected final Parcel zaa() {
        // The token must come first, before any arguments.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    // Sends a call that returns no result; both parcels are recycled afterwards.
    protected final void zab(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            // Flag 0 makes a two-way call. readException rethrows any exception the remote side
            // wrote into the reply.
            this.binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }

    }

    // Sends a call and returns the reply parcel, which the caller must recycle.
    protected final Parcel zaa(int code, Parcel data) throws RemoteException {
        // On success the reply is handed back unrecycled. On a RuntimeException it is recycled
        // before the exception is rethrown.
        Parcel reply = Parcel.obtain();

        try {
            this.binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }

        return reply;
    }

    // Sends a one-way call: no reply is awaited, and the data parcel is recycled afterwards.
    protected final void zac(int code, Parcel data) throws RemoteException {
        try {
            this.binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
