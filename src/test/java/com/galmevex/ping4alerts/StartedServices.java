/*
 * Repeatedly idles the main looper and takes one recorded start intent, then creates and starts
 * that service through Robolectric's ServiceController. Services started by other services join
 * the queue and run in later rounds. The loop ends after 40 empty polls 50 ms apart, or after 30
 * seconds in total. It returns the simple class names in the order they ran.
 */
package com.galmevex.ping4alerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric records the services the app starts but runs none: this runs them, as Android
 * would, until no new one is started and the main looper has been quiet for two seconds.
 */
public final class StartedServices {

    public static List<String> run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> ran = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 40 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(50);
            } else if (intent.getComponent() != null) {
                // A new service resets the quiet count, so the two-second wait restarts after
                // every run.
                quiet = 0;
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId counts up from 1 across the run.
                Robolectric.buildService(type, intent).create().startCommand(0, ran.size() + 1);
                ran.add(type.getSimpleName());
            }
        }
        return ran;
    }
}
