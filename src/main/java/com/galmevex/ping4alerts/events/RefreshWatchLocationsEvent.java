package com.galmevex.ping4alerts.events;

/**
 * Signal with no fields that asks listeners to refresh watch locations.
 */
public class RefreshWatchLocationsEvent {
    //add any info to load the cursor
}
