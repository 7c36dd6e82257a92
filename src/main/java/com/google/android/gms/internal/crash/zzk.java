/*
 * Holds two strings that are sent across the crash API in zzn.zza(IObjectWrapper, zzk).
 * writeToParcel frames them in a SafeParcelWriter object header as field ids 2 and 3, and CREATOR
 * supplies zzl to read them back.
 */
package com.google.android.gms.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzk extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzk> CREATOR = new zzl();
    private String b;
    private String c;

    public zzk(String first, String second) {
        this.b = first;
        this.c = second;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull false, a null string is skipped rather than written, so the reader must
        // accept an absent field.
        SafeParcelWriter.writeString(parcel, 2, this.b, false);
        SafeParcelWriter.writeString(parcel, 3, this.c, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
