/*
 * Base for the watch-location events, holding one mutable WatchLocation reference that subclasses
 * pass in through super and receivers read with getLocation.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

public class WatchLocationEvent {

    private WatchLocation mLocation;

    public WatchLocationEvent(WatchLocation location) {
        this.mLocation = location;
    }

    public WatchLocation getLocation() {
        return mLocation;
    }

    public void setLocation(WatchLocation location) {
        this.mLocation = location;
    }
}
