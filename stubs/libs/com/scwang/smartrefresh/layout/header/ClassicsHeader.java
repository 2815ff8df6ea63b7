// Stand-in for SmartRefreshLayout 1.x's header.ClassicsHeader: a text line that SmartRefreshLayout
// shows while it refreshes, with the time of the last refresh unless setEnableLastTime(false).
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends TextView {
    private boolean lastTime = true;
    private Date last;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    public ClassicsHeader setEnableLastTime(boolean enable) {
        lastTime = enable;
        return this;
    }

    /** Called by SmartRefreshLayout when a refresh starts (true) and ends (false). */
    public void onRefreshing(boolean refreshing, boolean success) {
        if (!refreshing && success) last = new Date();
        String text = "正在刷新...";
        if (lastTime && last != null) {
            text += "\n上次更新 " + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(last);
        }
        setText(text);
        setVisibility(refreshing ? VISIBLE : GONE);
    }
}
