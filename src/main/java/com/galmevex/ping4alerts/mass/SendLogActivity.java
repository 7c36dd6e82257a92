/*
 * Subclass placing the base SendLogActivity in the mass package unchanged.
 */
package com.galmevex.ping4alerts.mass;

public class SendLogActivity extends com.galmevex.ping4alerts.SendLogActivity {
}
