/*
 * Event carrying a WatchLocation to delete, plus an undo token that the constructor builds from
 * that same location.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.utils.WatchItemUndoToken;

public class DeleteWatchLocationEvent extends WatchLocationEvent {
    WatchItemUndoToken mToken;

    public DeleteWatchLocationEvent(WatchLocation location) {
        super(location);
        mToken = new WatchItemUndoToken(location);
    }

    public WatchItemUndoToken getToken() {
        return mToken;
    }

    public WatchLocation getWatchLocation() {
        return getLocation();
    }
    /**
     * Replaces the token built in the constructor; getToken returns whichever token was set last.
     */
    public void setToken(WatchItemUndoToken token) {
        this.mToken = token;
    }
}
