/*
 * Hands out one process-wide PopupView and moves it between activities. Every attach or bind
 * returns that same instance, so the activity and adapter set by the last caller apply everywhere.
 */
package com.pelmelin.support.popup;

import android.app.Activity;

public class PopupManager {

    private static final PopupView instance = new PopupWindowImpl();

    public static final PopupView attach(Activity hostActivity) {
        ((PopupWindowImpl) instance).setActivity(hostActivity);
        return instance;
    }

    public static final PopupView bind(Activity hostActivity, PopupWindowImpl.Adapter popupViewAdapter) {
        PopupWindowImpl popupWindow = (PopupWindowImpl) attach(hostActivity);
        popupWindow.setAdapter(popupViewAdapter);
        return popupWindow;
    }

    /**
     * A null popupView or activity leaves the popup unchanged; a PopupView other than
     * PopupWindowImpl throws ClassCastException.
     */
    public static final void attachTo(PopupView popupView, Activity hostActivity) {
        if (popupView != null && hostActivity != null) {
            ((PopupWindowImpl) popupView).setActivity(hostActivity);
        }
    }

    public static final void detach(PopupView popupView) {
        if (popupView != null) {
            ((PopupWindowImpl) popupView).detachActivity();
        }
    }
}
