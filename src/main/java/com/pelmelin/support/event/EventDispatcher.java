package com.pelmelin.support.event;

import com.pelmelin.support.refresh.RefreshDispatcher;

/**
 * Posting side of the event registry: every event goes to RefreshDispatcher, which delivers it
 * to the registered RefreshListeners. Event types: 0 user info, 1 station, 2 order state (obj =
 * order id), 3 equipment.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void post(int type) {
        RefreshDispatcher.getInstance().post(type);
    }

    public void post(int type, Object obj) {
        RefreshDispatcher.getInstance().post(type, obj);
    }
}
