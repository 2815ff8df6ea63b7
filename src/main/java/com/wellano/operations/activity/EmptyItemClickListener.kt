/*
 * Row click handler with an empty body, so tapping a row does nothing.
 */
package com.wellano.operations.activity

import android.view.View

import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener

object EmptyItemClickListener : SwipeItemClickListener {
    override fun onItemClick(itemView: View?, position: Int) {

    }
}
