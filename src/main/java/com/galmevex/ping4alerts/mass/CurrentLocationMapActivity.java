/*
 * Subclass placing the base CurrentLocationMapActivity in the mass package unchanged.
 */
package com.galmevex.ping4alerts.mass;

public class CurrentLocationMapActivity extends com.galmevex.ping4alerts.CurrentLocationMapActivity {
}
