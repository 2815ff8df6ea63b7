/*
 * Loads pictures into ImageViews through Glide, from a url or from a Uri, through one shared
 * instance. The two paths differ only in caching.
 */
package com.pelmelin.support.image.loader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads pictures into views through Glide, for code that has a Context but no YActivity.
 */
public class ImageLoaderFactory {

    private static final ImageLoaderFactory INSTANCE = new ImageLoaderFactory();

    public static ImageLoaderFactory getImageLoader() {
        return INSTANCE;
    }

    public void loadImage(Context context, String url, ImageView view) {
        // Caches on disk everything Glide can, so a url seen before loads without a new download.
        Glide.with(context).load(url).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(view);
    }

    public void loadImageUri(Context context, Uri uri, ImageView view) {
        // Uses neither the disk cache nor the memory cache, so each call reads the Uri again and a
        // picture replaced at the same Uri shows its new content.
        Glide.with(context).load(uri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)).into(view);
    }
}
