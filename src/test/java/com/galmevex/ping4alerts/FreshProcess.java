/*
 * Robolectric calls onSetupApplicationState while it sets up each test's application, so these
 * resets happen before app code can read the old values. Every field is reached by name through
 * ReflectionHelpers, so renaming one in the app or a library breaks this at run time, not at
 * compile time.
 */
package com.galmevex.ping4alerts;

import java.util.Collection;

import androidx.appcompat.app.AppCompatDelegate;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new Application for every test but keeps the app's static fields: this
 * drops the database helpers, the image loader, the Dagger graph and AppCompat's night mode and
 * activity list before each test, as a new process would.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(MainActivity.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(AlertListFragment.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(WatchLocationFragment.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mImageLoader", null);
        // OpenHelperManager shares one helper and counts its users. Both are reset together, so
        // the next getHelper builds a helper for the new Application.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(Injector.class, "objectGraph", null);
        // Without this, a night mode applied by one test, such as the theme test in
        // MainActivityTest, would carry into the next.
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActiveDelegates").clear();
    }
}
