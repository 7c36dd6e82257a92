/*
 * Supplies the app Context, the default SharedPreferences and a Retrofit-backed
 * WatchLocationService to the Dagger graph; its generated adapter calls these methods. All three
 * reach the application through GlobalState's static instance, so they work only after
 * GlobalState.onCreate has run.
 */
package com.galmevex.ping4alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galmevex.ping4alerts.api.WatchLocationApi;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import javax.inject.Singleton;

import retrofit.Endpoint;
import retrofit.RestAdapter;

/**
 * Android bindings: the application context, the default preferences and the watch-location
 * service with its REST API.
 */
public class AndroidModule {

    @Singleton
    Context provideAppContext() {
        return GlobalState.getAppContext();
    }

    SharedPreferences provideDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext());
    }

    /**
     * The endpoint is read on every call, so a change of the debug host applies at once.
     */
    WatchLocationService provideWatchLocationService() {
        // A new RestAdapter and API proxy are built on every call; nothing is cached here.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(new Endpoint() {
            @Override
            public String getUrl() {
                return "https://" + Globals.getHost(GlobalState.getAppContext()) + "/api/v2";
            }

            @Override
            public String getName() {
                return "default";
            }
        }).build();
        return new WatchLocationService(restAdapter.create(WatchLocationApi.class));
    }
}
