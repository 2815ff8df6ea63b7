package com.pelmelin.support.nickView;

import android.view.View;

/**
 * One cell of an IKNinePhotoView; the view is the cell's root.
 */
public class PhotoItem {

    final View itemView;

    public PhotoItem(View itemView) {
        this.itemView = itemView;
    }
}
