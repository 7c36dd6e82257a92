/*
 * Event carrying a WatchLocation to update; it adds nothing to the base event.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

public class UpdateWatchLocationEvent extends WatchLocationEvent {
    public UpdateWatchLocationEvent(WatchLocation location) {
        super(location);
    }
}
