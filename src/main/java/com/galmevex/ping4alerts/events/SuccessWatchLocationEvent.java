/*
 * Event reporting that a create, read, update or delete on a WatchLocation succeeded. It carries
 * the action, an optional message and an undo token built from the location when the event is
 * made. Setters let a receiver replace each of these after construction.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.utils.WatchItemUndoToken;

public class SuccessWatchLocationEvent extends WatchLocationEvent {
    public enum actions {CREATE, READ, UPDATE, DELETE}

    actions mAction;
    /**
     * Null until setMessage is called.
     */
    String mMessage;
    WatchItemUndoToken mToken;

    public SuccessWatchLocationEvent(actions action, WatchLocation location) {
        super(location);
        this.mAction = action;
        mToken = new WatchItemUndoToken(location);
    }

    public actions getAction() {
        return mAction;
    }
    public WatchItemUndoToken getToken() {
        return mToken;
    }
    public String getMessage() {
        return mMessage;
    }

    public void setAction(actions action) {
        this.mAction = action;
    }
    public void setMessage(String message) {
        this.mMessage = message;
    }
    public void setToken(WatchItemUndoToken token) {
        this.mToken = token;
    }
}
