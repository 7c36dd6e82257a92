/*
 * Listener told when an operation ends, and whether it succeeded.
 */
package com.galmevex.ping4alerts.utils;

public interface Callback{

    public void onCompletion(boolean success);
}
