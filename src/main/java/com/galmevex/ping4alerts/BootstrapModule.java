/*
 * Supplies an Otto Bus, marked @Singleton so one instance is shared.
 */
package com.galmevex.ping4alerts;

import com.squareup.otto.Bus;

import javax.inject.Singleton;

public class BootstrapModule {

    @Singleton
    Bus provideOttoBus() {
        return new Bus();
    }

}
