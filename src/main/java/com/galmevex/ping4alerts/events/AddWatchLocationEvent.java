/*
 * Event carrying a WatchLocation to add; it holds nothing beyond the base event.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

public class AddWatchLocationEvent extends WatchLocationEvent {
    public AddWatchLocationEvent(WatchLocation location) {
        super(location);
    }
}
