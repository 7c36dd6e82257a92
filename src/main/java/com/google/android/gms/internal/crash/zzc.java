/*
 * Base for one call to the crash api. run looks up the api through the callback each time it runs
 * and skips the call when the api is missing. It also skips it when a subclass that requires
 * enabled reporting finds reporting off. Otherwise it hands the api to the subclass's zzd.
 * RemoteException and runtime failures are caught and logged, so nothing escapes run.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

/**
 * One call to the crash api, run as a task. The api comes from the callback at run time; a
 * missing api or a failed call is logged with the subclass's error message and goes no further.
 */
public abstract class zzc implements Runnable {
    protected final Context context;
    private final FirebaseCrash.zza callback;

    protected zzc(Context context, FirebaseCrash.zza callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A null callback is treated the same as a callback that yields no api.
            zzm api = this.callback == null ? null : this.callback.zzh();
            if (api == null) {
                Log.e("FirebaseCrash", this.getErrorMessage() + ": crash api not available");
                return;
            }
            // A task whose zzk() is true is sent only while crash reporting is enabled.
            if (this.zzk() && !api.zzd()) {
                return;
            }
            this.zzd(api);
        } catch (RemoteException | RuntimeException e) {
            Log.e("FirebaseCrash", this.getErrorMessage(), e);
        }
    }

    /**
     * The subclass's remote call, reached only with a non-null api that passed the enabled check.
     */
    protected abstract void zzd(zzm api) throws RemoteException;

    protected abstract String getErrorMessage();

    /**
     * Default false: the task runs whether or not reporting is enabled.
     */
    protected boolean zzk() {
        return false;
    }
}
