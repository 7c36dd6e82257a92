package com.galmevex.ping4alerts.events;

/**
 * Signal with no fields that asks listeners to load watch locations.
 */
public class LoadWatchLocationsEvent {
    //add any info to load the cursor
}
