/*
 * Closes the swipe menu whenever any of its items is tapped; a null bridge throws.
 */
package com.wellano.operations.activity

import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener

object CloseMenuListener: SwipeMenuItemClickListener {
    override fun onItemClick(menuBridge: SwipeMenuBridge?) {
        menuBridge!!.closeMenu()
    }
}
