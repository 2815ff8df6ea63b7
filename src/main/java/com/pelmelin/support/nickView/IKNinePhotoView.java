/*
 * Lays out up to nine photo cells from a PhotoAdapter in a grid of three square columns.
 * setAdapter links the adapter back to this view and builds the cells, and a later
 * notifyDataChanged rebuilds them all. onMeasure sizes every cell from the width, and onLayout
 * places the cells row by row at that measured size.
 */
package com.pelmelin.support.nickView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Up to nine photos in square cells, three to a row, made by its PhotoAdapter.
 */
public class IKNinePhotoView extends ViewGroup {

    private static final int COLUMNS = 3;
    private final List<View> rootViewList = new ArrayList<>();
    private PhotoAdapter adapter;
    private final int spacing;

    public IKNinePhotoView(Context context) {
        this(context, null);
    }

    public IKNinePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp converted to pixels, used both between columns and between rows.
        spacing = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PhotoAdapter adapter) {
        this.adapter = adapter;
        // Attached before rebuild so the adapter's notifyDataChanged reaches this view.
        adapter.attach(this);
        rebuild();
    }

    /**
     * The root view of each cell, in adapter order.
     */
    public List<View> getRootViewList() {
        return rootViewList;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        rootViewList.clear();
        // Items beyond the ninth are never shown.
        int count = Math.min(adapter.getItemCount(), 9);
        for (int i = 0; i < count; i++) {
            // Each rebuild creates new items; none are reused.
            PhotoItem item = adapter.createItem(this);
            adapter.bindItem(item, i);
            rootViewList.add(item.itemView);
            addView(item.itemView);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 320, no padding and spacing 4 give (320 - 8) / 3 = 104.
        int cell = (width - getPaddingLeft() - getPaddingRight() - spacing * (COLUMNS - 1)) / COLUMNS;
        int spec = MeasureSpec.makeMeasureSpec(Math.max(cell, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        // Ceiling division: 4 cells give 2 rows, and 0 cells give height 0.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * spacing;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int size = child.getMeasuredWidth();
            // Cell 4 lands in column 1, row 1: with the example above, left and top are both 108.
            int left = getPaddingLeft() + (i % COLUMNS) * (size + spacing);
            int top = getPaddingTop() + (i / COLUMNS) * (size + spacing);
            child.layout(left, top, left + size, top + size);
        }
    }
}
