package com.pelmelin.support.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.WindowManager;

/**
 * Sizes in dp, and the dimming of an activity's window behind a sheet.
 */
public class DimenUtil {

    public static int dpToPx(Activity activity, int dp) {
        return dpToPx(activity, (float) dp);
    }

    public static int dpToPx(Activity activity, float dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fades the window's alpha from start by step per millisecond for duration ms, upward when up
     * is 1 and downward when it is 0, never past limit (upward) or below it (downward).
     */
    public static void fadeWindow(final Activity activity, float start, float step, int duration,
                                  int up, int restore, float limit) {
        float end = up == 1 ? Math.min(limit, start + step * duration) : Math.max(limit, start - step * duration);
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = (Float) animation.getAnimatedValue();
                activity.getWindow().setAttributes(params);
            }
        });
        animator.start();
    }
}
