package com.pelmelin.support.permission;

import android.widget.ImageView;

import com.pelmelin.support.image.ImageHelper;

/**
 * The picture of an ImageView as a data URL for an upload (see ImageHelper).
 */
public class ImageFileProviderHolder {

    private static final ImageFileProviderHolder INSTANCE = new ImageFileProviderHolder();

    public static ImageFileProviderHolder getInstance() {
        return INSTANCE;
    }

    public String getImagePath(ImageView view) {
        return ImageHelper.getInstance().getImage(view);
    }
}
