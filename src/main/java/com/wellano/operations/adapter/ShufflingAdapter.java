/*
 * Feeds LoopPagerAdapter with full-size ImageViews, one per `Shuffling` item, each loaded from the
 * item's image path with Glide. A view's id is its real position, and clicks use that id to find
 * the item and report it to the listener. A list with exactly one item reports a count of 1.
 */
package com.wellano.operations.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jude.rollviewpager.RollPagerView;
import com.wellano.operations.model.Shuffling;

import java.util.ArrayList;

public class ShufflingAdapter extends LoopPagerAdapter implements View.OnClickListener {

    private ArrayList<Shuffling> items;
    private OnPageClickListener pageClickListener;

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.pageClickListener = listener;
    }

    public ShufflingAdapter(RollPagerView container, ArrayList<Shuffling> items) {
        super(container);
        this.items = items;
    }

    @Override
    public View createView(ViewGroup container, int position) {
        ImageView view = new ImageView(container.getContext());

        // The id holds the real position (0 to size − 1) so that `onClick` can find the item
        // again.
        view.setId(position);
        view.setOnClickListener(this);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Glide.with(container.getContext())
                .load(items.get(position).getImagePath()).into(view);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (pageClickListener != null) {
            int pos = v.getId();
            // The id set in `createView` is used as the index into the same list.
            pageClickListener.onPageClick(pos,  items.get(pos));
        }
    }

    @Override
    public int getRealCount() {
        return items.size();
    }

    @Override
    public int getCount() {
        // With a single item the count is 1. Any other size falls through to the looped count,
        // which is 0 for an empty list.
        if (items.size() == 1) {
            return 1;
        }

        else {
            return super.getCount();
        }
    }

    public interface OnPageClickListener {

        void onPageClick(int pos, Shuffling item);
    }
}
