/*
 * Shows or hides a tip in a TextView through one shared instance, which keeps the last view it was
 * given.
 */
package com.wellano.operations.api2;

import android.view.View;
import android.widget.TextView;

public class TipViewHelper {
    private TextView tipView;

    private static final TipViewHelper instance = new TipViewHelper();

    private TipViewHelper() {}

    public static final TipViewHelper getInstance() {
        return instance;
    }

    private void bindView(TextView view) {
        tipView = view;
    }

    /**
     * Acts on the view bound by the last showMessage or hideMessage call, so one of those must
     * have run first.
     */
    public void showTip(String tip) {
        // A fixed opaque ARGB color replaces the view's own text color.
        tipView.setTextColor(0xFFE34742);
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
    }

    public void hideTip() {
        tipView.setVisibility(View.INVISIBLE);
    }

    public void showMessage(TextView view, String tip) {
        bindView(view);
        showTip(tip);
    }

    public void hideMessage(TextView view) {
        bindView(view);
        hideTip();
    }

}
