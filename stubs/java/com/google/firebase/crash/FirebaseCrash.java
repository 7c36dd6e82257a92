// Stand-in for com.google.firebase.crash.FirebaseCrash: the real SDK is not served by any
// registry; only the types and members the app's crash classes use.
package com.google.firebase.crash;

import com.google.android.gms.internal.crash.zzm;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    /** Hands the crash api to a task when it runs; returns null while no api is available. */
    public interface zza {
        zzm zzh();
    }
}
