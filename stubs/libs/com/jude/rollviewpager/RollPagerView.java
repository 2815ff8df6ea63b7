// Stand-in for rollviewpager's RollPagerView: a ViewPager with a HintView along its bottom that
// turns to the next page every few seconds while it is on screen and not touched. The
// HintViewDelegate maps pager positions to the hint (a looping adapter maps them to real pages).
package com.jude.rollviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RollPagerView extends RelativeLayout {
    private static final int PLAY_DELAY = 3000;
    private final ViewPager pager;
    private HintView hintView;
    private HintViewDelegate delegate;
    private final Runnable next = () -> {
        PagerAdapter a = getViewPager().getAdapter();
        if (a != null && a.getCount() > 1) {
            getViewPager().setCurrentItem((getViewPager().getCurrentItem() + 1) % a.getCount());
        }
        play();
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (delegate != null) delegate.setCurrentPosition(position, hintView);
            }
        });
    }

    public ViewPager getViewPager() {
        return pager;
    }

    public void setHintViewDelegate(HintViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                initHint();
            }
        });
        initHint();
    }

    public void setHintView(HintView hint) {
        if (hintView instanceof View) removeView((View) hintView);
        hintView = hint;
        if (hint instanceof View) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            addView((View) hint, lp);
        }
        initHint();
    }

    private void initHint() {
        PagerAdapter a = pager.getAdapter();
        if (delegate != null && hintView != null && a != null) {
            delegate.initView(a.getCount(), Gravity.CENTER, hintView);
            delegate.setCurrentPosition(pager.getCurrentItem(), hintView);
        }
    }

    private void play() {
        removeCallbacks(next);
        postDelayed(next, PLAY_DELAY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) removeCallbacks(next);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) play();
        return super.dispatchTouchEvent(e);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        play();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    public interface HintViewDelegate {
        void setCurrentPosition(int position, HintView hintView);

        void initView(int length, int gravity, HintView hintView);
    }
}
