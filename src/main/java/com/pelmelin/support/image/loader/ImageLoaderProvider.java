/*
 * One shared instance whose load passes the context, url and view straight to
 * ImageLoaderFactory.loadImage, so pictures get that method's disk caching.
 */
package com.pelmelin.support.image.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads a picture's url into a view (see ImageLoaderFactory).
 */
public class ImageLoaderProvider {

    private static final ImageLoaderProvider INSTANCE = new ImageLoaderProvider();

    public static ImageLoaderProvider getInstance() {
        return INSTANCE;
    }

    public void load(Context context, String url, ImageView view) {
        ImageLoaderFactory.getImageLoader().loadImage(context, url, view);
    }
}
