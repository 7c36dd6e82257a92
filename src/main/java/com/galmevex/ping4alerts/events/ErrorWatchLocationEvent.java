/*
 * Event reporting that a create, read, update or delete on a WatchLocation failed, with the action
 * fixed at construction and a message that can be attached later.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

public class ErrorWatchLocationEvent extends WatchLocationEvent {
    public enum actions {CREATE, READ, UPDATE, DELETE}

    actions mAction;
    /**
     * Null until setMessage is called, so readers of getMessage must allow for no message.
     */
    String mMessage;

    public ErrorWatchLocationEvent(actions action, WatchLocation location) {
        super(location);
        this.mAction = action;
    }

    public String getMessage() {
        return mMessage;
    }
    public void setMessage(String message) {
        this.mMessage = message;
    }
}
