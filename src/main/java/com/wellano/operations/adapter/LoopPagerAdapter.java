/*
 * Pager adapter that fakes an endless loop. When there are items, `getCount` reports
 * `Integer.MAX_VALUE`, and every position is reduced modulo `getRealCount()`. On first use, the
 * pager's current item is moved near the middle of that range so the user can swipe either way. It
 * writes ViewPager's private field directly to do this. Views are cached by real position and
 * reused once detached. `HintDelegate` maps looped positions back to real ones for the page
 * indicator.
 */
package com.wellano.operations.adapter;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jude.rollviewpager.RollPagerView;
import com.wellano.operations.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class LoopPagerAdapter extends PagerAdapter {

    private RollPagerView rollPager;
    private ArrayList<View> viewCache = new ArrayList<>();

    public abstract View createView(ViewGroup container, int position);

    public abstract int getRealCount();

    public LoopPagerAdapter(RollPagerView container) {
        this.rollPager = container;
        // Installed at construction, so the indicator always shows real counts and positions, not
        // looped ones.
        container.setHintViewDelegate(new HintDelegate());
    }

    @Override
    public void notifyDataSetChanged() {
        // Old views are dropped so none built from the old data are reused, then the pager is
        // recentered if it sits at item 0.
        viewCache.clear();
        centerIfFirst();
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        centerIfFirst();
    }

    private void centerIfFirst() {
        // This runs only at item 0 with at least one item. With 5 items: `Integer.MAX_VALUE / 2`
        // is 1073741823, minus 1073741823 % 5 = 3, gives 1073741820, which maps to real page 0.
        if (rollPager.getViewPager().getCurrentItem() == 0 && getRealCount() > 0) {
            int center = Integer.MAX_VALUE / 2;
            center -= center % getRealCount();

            setCurrentItemSilently(center);
        }
    }

    /**
     * Writing `mCurItem` directly skips `setCurrentItem`, so there is no scroll and no page-change
     * callback. If the field cannot be found or set, the error is printed and the current item
     * stays as it was.
     */
    private void setCurrentItemSilently(int item) {
        try {
            Field field = ViewPager.class.getDeclaredField("mCurItem");
            field.setAccessible(true);
            field.set(rollPager.getViewPager(), item);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /* Maps looped positions onto the real page count for the hint view */
    private class HintDelegate implements RollPagerView.HintViewDelegate {

        @Override
        public void setCurrentPosition(int position, com.jude.rollviewpager.HintView hintView) {
            // The count check prevents a modulo by zero when there are no items.
            if (hintView != null && getRealCount() > 0) {
                hintView.setCurrent(position % getRealCount());
            }
        }

        @Override
        public void initView(int total, int position, com.jude.rollviewpager.HintView hintView) {
            if (hintView != null) {
                // The indicator is sized from the real count, and the looped `total` is ignored.
                hintView.initView(getRealCount(), position);
            }
        }
    }

    @Override
    @Deprecated
    public int getCount() {
        int realCount = getRealCount();
        // A real count of 0 or less is returned unchanged. Any positive count becomes
        // `Integer.MAX_VALUE`.
        return realCount <= 0 ? realCount : Integer.MAX_VALUE;
    }

    @Override
    public int getItemPosition(Object object) {
        // `POSITION_NONE` makes the pager discard and rebuild every page after
        // `notifyDataSetChanged`.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions are reduced to a real index. With 5 items, position 1073741821 maps to 1.
        View v = getOrCreateView(container, position % getRealCount());
        container.addView(v);

        return v;
    }

    private View getOrCreateView(ViewGroup container, int position) {
        for (View v : viewCache) {
            // A cached view is reused only if it has no parent. If the same real page is attached
            // twice, for example with two items, a second view is created for it.
            if ((Integer) v.getTag(R.id.view_tag_item1) == position) {
                if (v.getParent() == null) {
                    return v;
                }
            }
        }

        // New views are tagged with their real position and added to the cache, which is emptied
        // only in `notifyDataSetChanged`.
        View v = createView(container, position);
        v.setTag(R.id.view_tag_item1, position);
        viewCache.add(v);

        return v;
    }
}
