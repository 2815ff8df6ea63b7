/*
 * Serves a fixed list of fragments to a view pager: the page count is the list size, and each
 * position returns the fragment stored at that index.
 */
package com.wellano.operations.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import java.util.ArrayList

class FragmentListPagerAdapter(
    array: ArrayList<Fragment>,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {
    private var fragmentArray: ArrayList<Fragment> = array

    override fun getCount(): Int {
        return fragmentArray.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentArray[position]
    }
}
