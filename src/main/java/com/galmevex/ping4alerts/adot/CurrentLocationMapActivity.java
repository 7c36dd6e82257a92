package com.galmevex.ping4alerts.adot;

/**
 * Adds nothing; all behaviour comes from the same-named activity in com.galmevex.ping4alerts.
 */
public class CurrentLocationMapActivity extends com.galmevex.ping4alerts.CurrentLocationMapActivity {
}
