/*
 * Adapter for a grid of home buttons. Each cell is a square one third of the screen width, set
 * when the adapter is built. `getView` inflates a new cell for every position. It fills in the
 * name, the icon decoded from the button's resource id, and a visibility toggle for the hot badge.
 * The cell's tag holds its position, which `onClick` reads back to find the button and pass it to
 * the listener.
 */
package com.wellano.operations.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellano.operations.R;
import com.wellano.operations.model.HomeButton;

import java.util.ArrayList;

public class HomeButtonAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<HomeButton> buttons;
    private WindowManager windowManager;
    private OnItemClickListener clickListener;
    private int screenWidth;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The screen width is read once, here. A later change in width is not seen by cells created
     * afterwards.
     */
    public HomeButtonAdapter(Context context, ArrayList<HomeButton> buttons) {
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.buttons = buttons;
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public Object getItem(int i) {
        return buttons.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // `convertView` is ignored, so a new view is inflated on every call.
        ViewHolder holder = new ViewHolder();
        // Inflating with a null parent drops the layout root's XML size. That is why explicit
        // `AbsListView.LayoutParams` are set below.
        View v = inflater.inflate(R.layout.item_homebutton, null, false);
        v.setTag(holder);

        holder.hotBadge = v.findViewById(R.id.item_homebutton_hot);
        holder.icon = v.findViewById(R.id.item_homebutton_image);
        holder.title = v.findViewById(R.id.item_homebutton_text);
        holder.root = v;

        HomeButton btn = buttons.get(i);
        holder.title.setText(btn.getName());
        // The bitmap is decoded from the resource again every time the cell is built.
        holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), btn.getResID()));
        if (btn.isHot()) {
            holder.hotBadge.setVisibility(View.VISIBLE);
        } else {
            holder.hotBadge.setVisibility(View.GONE);
        }

        // The root is `v` itself, so this replaces the holder tag with the Integer position.
        // `onClick` depends on reading the tag back as an Integer.
        holder.root.setTag(i);
        holder.root.setOnClickListener(this);

        // Integer division gives square cells. For a 1080 px wide screen each cell is 360×360, and
        // for 1000 px it is 333×333.
        v.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));

        return v;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position set in `getView`. That index is used to look up the same
        // list.
        int pos = (Integer) v.getTag();
        HomeButton btn = buttons.get(pos);
        // With no listener set, taps do nothing.
        if (clickListener != null)
            clickListener.onItemClick(pos, btn.getName(), btn);
    }

    private final static class ViewHolder {

        public View root;

        public TextView title;

        public ImageView icon;

        public ImageView hotBadge;

    }

    /**
     * Receives the position, the button's name and the button itself.
     */
    public interface OnItemClickListener {

        void onItemClick(int pos, String title, HomeButton button);
    }

}
