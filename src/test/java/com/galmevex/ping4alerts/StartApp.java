/*
 * Preferences, permissions and a fixed fused location are all set before the activity is built,
 * because MainActivity and the services StartedServices.run executes read them while starting.
 * Native graphics mode makes drawing the decor view produce real pixels for the saved PNG.
 * printTexts walks the finished view tree to list what the user would read.
 */
package com.galmevex.ping4alerts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.AlertsServer;
import stubs.shadows.ShadowFusedLocationProviderClient;

/**
 * The start: runs the app as Android would (GlobalState, then MainActivity from the launcher
 * intent, then the services it starts) against the server stand-in, for a user who has finished
 * onboarding with location allowed, and prints the first screen's texts and saves its screenshot
 * as target/screens/start.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The local AlertsServer is started first, so it is listening before any service sends a
        // request.
        AlertsServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Debug settings with serverIP set to localhost send the app's requests to that local
        // server. FIRST_TIME_PREF false skips onboarding.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_debug_settings", true).putString("serverIP", "localhost")
                .putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        // Every run sees the same location, with accuracy 12.
        Location location = new Location("fused");
        location.setLatitude(40.7128);
        location.setLongitude(-74.0060);
        location.setAccuracy(12);
        ShadowFusedLocationProviderClient.setLocation(location);

        // Uses the launcher intent, so the activity receives what a tap on the home-screen icon
        // would give it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        StartedServices.run();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's size after setup has laid it out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk that prints visible TextViews with text, buttons and edit fields included.
     * A TextView is never a ViewGroup, so the recursion stops there.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
