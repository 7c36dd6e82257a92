/*
 * Subclass placing the base WebActivity in the mass package unchanged.
 */
package com.galmevex.ping4alerts.mass;

public class WebActivity extends com.galmevex.ping4alerts.WebActivity {
}
