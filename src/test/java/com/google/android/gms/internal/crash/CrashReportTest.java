/*
 * Runs zzq, zzh, zzi and zzj against a local Binder that records each transaction and a proxy
 * AnalyticsConnector that records logged events and listener registrations. It then checks the
 * binder calls in the order they arrived. At the end the binder is made to throw, and the test
 * checks that the failure becomes a log line instead of an exception out of run().
 */
package com.google.android.gms.internal.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** Stand-in for the crash service's binder: records each call's code and first argument. */
    static class CrashApiBinder extends Binder {
        /**
         * Holds "code:argument" entries, or just "9" for code 9, in the order the transactions
         * arrive.
         */
        final List<String> calls = new ArrayList<>();
        boolean fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (fail) {
                throw new IllegalStateException("service gone");
            }
            // Throws unless the caller wrote this interface token first, so a call built with
            // another descriptor fails and is not recorded.
            data.enforceInterface("com.google.firebase.crash.internal.IFirebaseCrashApi");
            if (code == 9) {
                calls.add("9");
                reply.writeNoException();
                // Code 9 is the only one whose reply carries a value after the no-exception
                // header.
                reply.writeInt(1);
                return true;
            }
            // Code 7 reads a string and then a long, code 6 a string, and any other code one int.
            // These reads must follow the order in which the caller wrote the values.
            String argument = code == 7 ? data.readString() + "@" + data.readLong() : code == 6 ? data.readString() : String.valueOf(data.readInt());
            calls.add(code + ":" + argument);
            reply.writeNoException();
            return true;
        }
    }

    @Test
    public void crashEventsAndTasksReachTheCrashApiAndFailuresAreReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CrashApiBinder binder = new CrashApiBinder();
        zzn api = new zzn(binder);
        List<Object[]> logged = new ArrayList<>();
        List<Object> listeners = new ArrayList<>();
        // Only logEvent and registerAnalyticsConnectorListener are recorded; every other connector
        // method returns null.
        AnalyticsConnector connector = (AnalyticsConnector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AnalyticsConnector.class}, (proxy, method, args) -> {
                    if (method.getName().equals("logEvent")) logged.add(args);
                    if (method.getName().equals("registerAnalyticsConnectorListener")) listeners.add(args[1]);
                    return null;
                });

        zzq crash = new zzq(connector);
        crash.zza(true, 42L);
        assertEquals("crash", logged.get(0)[0]);
        assertEquals("_ae", logged.get(0)[1]);
        assertEquals(1, ((Bundle) logged.get(0)[2]).getInt("fatal"));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        crash.zza(context, executor, () -> api);
        Bundle event = new Bundle();
        event.putString("name", "app_exception");
        event.putLong("timestamp", 7L);
        ((AnalyticsConnector.AnalyticsConnectorListener) listeners.get(0)).onMessageTriggered(0, event);
        // shutdown still lets submitted tasks finish, and awaitTermination waits for them, so the
        // calls the listener message caused are recorded before the list is checked.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        new zzh(context, () -> api, true).run();
        new zzi(context, () -> api, false).run();
        new zzj(context, () -> api, "instance-1").run();
        assertEquals(List.of("9", "7:app_exception@7", "10:1", "8:0", "6:instance-1"), binder.calls);

        binder.fail = true;
        new zzh(context, () -> api, true).run();
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrash").stream()
                .anyMatch(log -> log.msg.equals("Failed to setAppState to true")));
    }
}
