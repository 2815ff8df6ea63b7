/*
 * Shows a popup for a tag over the attached activity. The Adapter builds the content view, and
 * showPopup wraps it in a wrap-content PopupWindow placed on the decor view. Attaching a new
 * activity or detaching dismisses the current window first.
 */
package com.pelmelin.support.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows the adapter's view for a tag in a PopupWindow over the attached activity; mode is the
 * gravity, showMask dims behind the popup.
 */
public class PopupWindowImpl implements PopupView {

    public interface Adapter {
        View onCreateView(Activity activity, String tag);
    }

    private Activity activity;
    private Adapter adapter;
    private PopupWindow window;

    public void setActivity(Activity activity) {
        detachActivity();
        this.activity = activity;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void detachActivity() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
        activity = null;
    }

    @Override
    public void showPopup(String tag, int mode, boolean showMask, int offsetX, int offsetY, boolean cancelable) {
        // Without an activity or an adapter, the call does nothing.
        if (activity == null || adapter == null) {
            return;
        }
        // cancelable also makes the window focusable and outside-touchable, so taps outside close
        // it.
        window = new PopupWindow(adapter.onCreateView(activity, tag), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, cancelable);
        window.setOutsideTouchable(cancelable);
        window.setBackgroundDrawable(new ColorDrawable(showMask ? 0x80000000 : 0));
        // mode is the gravity, and the offsets shift the popup from that position.
        window.showAtLocation(activity.getWindow().getDecorView(), mode, offsetX, offsetY);
    }
}
