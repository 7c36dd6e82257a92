/*
 * Re-exposes the parent package's CurrentLocationMapActivity under this package, adding no
 * behavior.
 */
package com.galmevex.ping4alerts.safe;

public class CurrentLocationMapActivity extends com.galmevex.ping4alerts.CurrentLocationMapActivity{}
