package com.pelmelin.support.refresh;

/**
 * Receives the events RefreshDispatcher delivers, on the main thread. The class annotation
 * (Priority, RefreshPriority, RefreshType, SupportAnnotation or SupportInfo) names the event
 * type it receives; a class without one receives every type.
 */
public interface RefreshListener {
    void onEvent(int type, Object obj);
}
