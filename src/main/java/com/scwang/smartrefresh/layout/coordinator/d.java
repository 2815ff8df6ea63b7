package com.scwang.smartrefresh.layout.coordinator;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;

/**
 * [android.support.design]辅助类.
 * 协调AppBarLayout和SmartRefreshLayout
 */
public class d {

    /**
     * 设置AppBarLayout的相关监听器
     * -------------------------
     *  若View不为CoordinatorLayout将直接跳过不设置
     * @param view 待检查的View
     * @param refreshKernel SmartRefreshLayout Kernel
     */
    public static void a(final View view, final i refreshKernel,final a_2 callback) {
        try {
            if (view instanceof CoordinatorLayout) {
                refreshKernel.a().b(false);
                a((ViewGroup) view,refreshKernel.a(),callback);
            }

        } catch (Throwable ignored) {
            // 设置失败时忽略
        }
    }

    private static void a(final ViewGroup viewGroup, final j layout,final a_2 callback) {
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof AppBarLayout) {
                ((AppBarLayout) child).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        layout.d(verticalOffset + appBarLayout.getTotalScrollRange());
                    }
                });
            }
        }
    }

}
