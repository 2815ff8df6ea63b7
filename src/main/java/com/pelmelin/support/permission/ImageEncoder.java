package com.pelmelin.support.permission;

import android.widget.ImageView;

import com.pelmelin.support.image.ImageHelper;

/**
 * The picture of an ImageView as base64 PNG (see ImageHelper).
 */
public class ImageEncoder {

    private static final ImageEncoder INSTANCE = new ImageEncoder();

    public static ImageEncoder getInstance() {
        return INSTANCE;
    }

    public String toBase64(ImageView view) {
        return ImageHelper.toBase64(view);
    }
}
