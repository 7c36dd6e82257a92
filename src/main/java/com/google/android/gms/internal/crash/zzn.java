/*
 * Client-side proxy for the crash service binder, bound to the descriptor passed to the superclass
 * constructor. Each method obtains a parcel from obtainAndWriteInterfaceToken, writes its
 * arguments in a fixed order and sends them under its own transaction code. The codes are 1, 5, 6,
 * 7, 8, 10 and 11 for the void calls and 9 for zzd. The write order and codes must match what the
 * service reads, so reordering a write or changing a code breaks the call. zzd alone reads a
 * result back from the reply parcel.
 */
package com.google.android.gms.internal.crash;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public final class zzn extends zza implements zzm {
    zzn(IBinder binder) {
        super(binder, "com.google.firebase.crash.internal.IFirebaseCrashApi");
    }

    @Override
    public final void zza(IObjectWrapper wrapper, zzk info) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        // The wrapper is written before info, and the service must read them in that order.
        zzb.zza(parcel, wrapper);
        zzb.zza(parcel, info);
        this.transactAndReadExceptionReturnVoid(1, parcel);
    }

    @Override
    public final void zzb(IObjectWrapper wrapper) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        zzb.zza(parcel, wrapper);
        this.transactAndReadExceptionReturnVoid(5, parcel);
    }

    @Override
    public final boolean zzd() throws RemoteException {
        // The reply is recycled here after the boolean is read from it.
        Parcel reply = this.transactAndReadException(9, this.obtainAndWriteInterfaceToken());
        boolean result = zzb.zza(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void zzb(String value) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        parcel.writeString(value);
        this.transactAndReadExceptionReturnVoid(6, parcel);
    }

    @Override
    public final void zza(String name, long timestamp, Bundle params) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        parcel.writeString(name);
        // Written as name, then timestamp, then bundle, and the service must read them in this
        // order.
        parcel.writeLong(timestamp);
        zzb.zza(parcel, params);
        this.transactAndReadExceptionReturnVoid(7, parcel);
    }

    @Override
    public final void zzb(boolean flag) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        // The flag goes through zzb.writeBoolean rather than a Parcel call, and transaction 10
        // below uses the same encoding.
        zzb.writeBoolean(parcel, flag);
        this.transactAndReadExceptionReturnVoid(8, parcel);
    }

    @Override
    public final void zza(boolean flag) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        zzb.writeBoolean(parcel, flag);
        this.transactAndReadExceptionReturnVoid(10, parcel);
    }

    @Override
    public final void zza(List<String> list) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        // A null list is accepted by writeStringList.
        parcel.writeStringList(list);
        this.transactAndReadExceptionReturnVoid(11, parcel);
    }
}
