/*
 * Remote interface seen through the proxy. Several methods share a name and differ only in
 * parameter types. zzb(String), zzb(boolean) and zzb(IObjectWrapper) are three distinct remote
 * calls, so a caller picks one by the argument it passes. Every method can throw RemoteException
 * when the remote side fails.
 */
package com.google.android.gms.internal.crash;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

/**
 * The crash api as seen through its binder proxy zzn.
 */
public interface zzm extends IInterface {
    void zza(IObjectWrapper wrapper, zzk info) throws RemoteException;

    void zzb(IObjectWrapper wrapper) throws RemoteException;

    // True while crash reporting is enabled.
    boolean zzd() throws RemoteException;

    // Sets the instance id.
    void zzb(String value) throws RemoteException;

    // Logs an analytics event: name, timestamp, parameters.
    void zza(String name, long timestamp, Bundle params) throws RemoteException;

    // Sets crash reporting enabled or disabled.
    void zzb(boolean flag) throws RemoteException;

    // Sets the app state flag.
    void zza(boolean flag) throws RemoteException;

    void zza(List<String> list) throws RemoteException;
}
