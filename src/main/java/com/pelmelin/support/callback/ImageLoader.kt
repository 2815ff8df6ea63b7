/*
 * Contract for loading an image from a URL string into an ImageView.
 */
package com.pelmelin.support.callback

import android.widget.ImageView

interface ImageLoader {
    fun loadImage(url: String, view: ImageView)
}
