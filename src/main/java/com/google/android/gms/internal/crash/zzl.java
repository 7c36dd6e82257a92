/*
 * Rebuilds zzk from a safe-parcel object. It reads the object header to find where the object
 * ends, then loops over field headers up to that position. It keeps the strings with ids 2 and 3
 * and passes them to the zzk constructor in that order.
 */
package com.google.android.gms.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads zzk back: string fields 2 and 3 by id, in any order. Unknown ids are skipped and a field
 * left out stays null.
 */
public final class zzl implements Parcelable.Creator<zzk> {
    @Override
    public final zzk createFromParcel(Parcel parcel) {
        // end is an absolute data position in the parcel, not a length; the loop stops there so it
        // never reads into whatever follows this object.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    first = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    second = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Throws if the loop stopped anywhere but end, so a wrong field length fails here instead
        // of returning a half-read object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzk(first, second);
    }

    @Override
    public final zzk[] newArray(int size) {
        return new zzk[size];
    }
}
