package com.wellano.operations.utils;

import android.widget.ImageView;

import com.pelmelin.support.image.ImageHelper;

/**
 * The picture of an ImageView as base64 PNG (see ImageHelper).
 */
public class ImageViewUtils {

    public static String getImagePath(ImageView view) {
        return ImageHelper.toBase64(view);
    }
}
