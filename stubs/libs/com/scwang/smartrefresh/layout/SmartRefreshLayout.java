// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout): a
// vertical layout around its content (and an optional ClassicsHeader child). A downward drag with
// the content at its top starts a refresh (onRefresh), an upward drag at its bottom starts a load
// (onLoadMore, once a load-more listener is set); finishRefresh / finishLoadMore end them.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing, loading, dragged;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            dragged = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !dragged && !refreshing && !loading) {
            float dy = e.getY() - downY;
            float min = 60 * getResources().getDisplayMetrics().density;
            View content = content();
            // Here a refresh starts in the middle of the drag, as soon as the finger has moved 60
            // dp down. The library's layout instead pulls its header along with the finger and
            // starts the refresh only on release past the trigger height.
            if (dy > min && refreshListener != null && (content == null || !content.canScrollVertically(-1))) {
                dragged = true;
                setRefreshing(true, false);
                refreshListener.onRefresh(this);
            } else if (-dy > min && loadMoreListener != null && (content == null || !content.canScrollVertically(1))) {
                dragged = loading = true;
                loadMoreListener.onLoadMore(this);
            }
        }
        return super.dispatchTouchEvent(e);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof ClassicsHeader)) return getChildAt(i);
        }
        return null;
    }

    private void setRefreshing(boolean on, boolean success) {
        refreshing = on;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ClassicsHeader) ((ClassicsHeader) getChildAt(i)).onRefreshing(on, success);
        }
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public SmartRefreshLayout finishRefresh(boolean success) {
        return finishRefresh(0, success);
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed, boolean success) {
        postDelayed(() -> setRefreshing(false, success), delayed);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        postDelayed(() -> loading = false, delayed);
        return this;
    }
}
