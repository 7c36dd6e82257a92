/*
 * Static parcel helpers for the binder proxy. Every write here has a matching read order that the
 * other side must keep, with a 1 or 0 int standing for a boolean or for whether a parcelable
 * follows.
 */
package com.google.android.gms.internal.crash;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers for the binder proxy. Booleans travel as ints, 1 or 0. A parcelable is preceded
 * by a presence marker, 1 or 0, so null survives the trip.
 */
public final class zzb {
    private zzb() {
    }

    public static boolean zza(Parcel parcel) {
        // Any non-zero int reads as true, not only 1, so a peer writing other values still
        // decodes.
        return parcel.readInt() != 0;
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static void zza(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // The write flags are 0, so no special flags reach the parcelable's writer.
            value.writeToParcel(parcel, 0);
        }
    }

    // A null interface is written as a null binder.
    public static void zza(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
