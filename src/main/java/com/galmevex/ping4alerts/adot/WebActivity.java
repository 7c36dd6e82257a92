package com.galmevex.ping4alerts.adot;

/**
 * Adds nothing; all behaviour comes from the same-named activity in com.galmevex.ping4alerts.
 */
public class WebActivity extends com.galmevex.ping4alerts.WebActivity {
}
