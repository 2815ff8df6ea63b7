package com.wellano.operations.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * Horizontal row of tab views (InformationActivity adds them); a tap on a tab reports its index.
 */
class HeadTabLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var onSelect: ((Int) -> Unit)? = null

    fun setOnScrollSelect(listener: (Int) -> Unit) {
        onSelect = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { onSelect?.invoke(indexOfChild(it)) }
    }
}

/**
 * HorizontalScrollView that reports each change of its horizontal scroll position.
 */
class TabScrollView(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private var onScroll: ((Int) -> Unit)? = null

    fun setScrollChangedListener(listener: (Int) -> Unit) {
        onScroll = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScroll?.invoke(l)
    }
}
