package com.pelmelin.support.nickView;

import android.view.ViewGroup;

/**
 * Creates and binds the cells of an IKNinePhotoView.
 */
public abstract class PhotoAdapter<VH extends PhotoItem> {

    private IKNinePhotoView view;

    public abstract VH createItem(ViewGroup parent);

    public abstract void bindItem(VH item, int position);

    public abstract int getItemCount();

    void attach(IKNinePhotoView view) {
        this.view = view;
    }

    /**
     * Rebuilds the cells of the view this adapter is set on.
     */
    public void notifyDataChanged() {
        if (view != null) {
            view.rebuild();
        }
    }
}
