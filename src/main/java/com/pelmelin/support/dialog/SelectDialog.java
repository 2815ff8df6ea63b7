/*
 * Shows a bottom sheet of tappable text items plus an exit button and reports each tap to an
 * OnSelectListener. addItem appends 45 dp TextViews whose view id is their list index, so onClick
 * can map a tap back to the item and its text. show() sizes the scroll area from the item count,
 * sets the content view and cancel listener, and then shows the dialog. It closes through
 * dismiss() or a back-press cancel. No tap closes the sheet by itself, so the listener decides
 * when to call dismiss().
 */
package com.pelmelin.support.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellano.operations.R;
import com.pelmelin.support.util.DimenUtil;

import java.util.ArrayList;

public class SelectDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private OnSelectListener listener;
    private View view;
    private TextView exitButton;
    private TextView titleView;
    private LinearLayout itemsLayout;
    private ScrollView scrollView;
    /**
     * Item views in display order; an item's index here equals its view id.
     */
    private ArrayList<TextView> items;
    // The layout's own sizes, put back when a later show has 4 or more items
    private float scrollWeight;
    private int scrollHeight;
    private int itemsHeight;

    public SelectDialog(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.initDialog();
    }

    private void initDialog() {
        this.dialog = new Dialog(this.activity, R.style.selectDialogBackground);
        Window window = this.dialog.getWindow();
        window.setWindowAnimations(R.style.selectDialogAnimation);
        window.setGravity(Gravity.BOTTOM);
        // Anchored to the bottom with no decor padding, full width and content height.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(R.layout.dialog_select, null, false);

        this.exitButton = (TextView) this.view.findViewById(R.id.dialog_select_exit);
        this.exitButton.setOnClickListener(this);
        this.itemsLayout = (LinearLayout) this.view.findViewById(R.id.dialog_select_layout);
        this.scrollView = (ScrollView) this.view.findViewById(R.id.dialog_select_scroll);
        this.titleView = (TextView) this.view.findViewById(R.id.dialog_select_title);
        // Read right after inflation, before layoutItems overwrites these params.
        this.scrollWeight = ((LinearLayout.LayoutParams) this.scrollView.getLayoutParams()).weight;
        this.scrollHeight = this.scrollView.getLayoutParams().height;
        this.itemsHeight = this.itemsLayout.getLayoutParams().height;
    }

    public void setListener(SelectDialog.OnSelectListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setTitle(Spanned title) {
        this.titleView.setText(title);
    }

    private void layoutItems() {
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) this.scrollView.getLayoutParams();
        FrameLayout.LayoutParams itemsParams = (FrameLayout.LayoutParams) this.itemsLayout.getLayoutParams();

        // With fewer than 4 items, the scroll area is sized to exactly items × 45 dp, e.g. 3 items
        // give 135 dp. With 4 or more it has the layout's own size again and scrolls.
        if (this.items.size() < 4) {
            // A weight that is not positive leaves the explicit height below in force.
            scrollParams.weight = -1.0F;
            // The items layout takes the scroll view's width param.
            itemsParams.width = scrollParams.width;
            scrollParams.height = DimenUtil.dpToPx(this.activity, this.items.size() * 45);
            itemsParams.height = scrollParams.height;
            this.scrollView.setLayoutParams(scrollParams);
            this.itemsLayout.setLayoutParams(itemsParams);
        } else {
            scrollParams.weight = this.scrollWeight;
            scrollParams.height = this.scrollHeight;
            itemsParams.height = this.itemsHeight;
            this.scrollView.setLayoutParams(scrollParams);
            this.itemsLayout.setLayoutParams(itemsParams);
        }

        // The content view and cancel listener are set again on every show.
        this.dialog.setContentView(this.view);
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel by back press does not go through dismiss(), so the same fadeWindow
                // call is repeated here.
                DimenUtil.fadeWindow(SelectDialog.this.activity, 0.25F, 0.0025F, 300, 1, 1, 1.0F);
            }
        });
        // Outside touches do not cancel; the back key still can, and that reaches the cancel
        // listener.
        this.dialog.setCanceledOnTouchOutside(false);
        // Full width and content height, set after setContentView has attached the view.
        this.view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void dismiss() {
        DimenUtil.fadeWindow(this.activity, 0.25F, 0.0025F, 300, 1, 1, 1.0F);
        // fadeWindow runs before the dialog closes.
        this.dialog.dismiss();
    }

    public void show() {
        this.layoutItems();
        // Paired with the fadeWindow calls in dismiss() and in the cancel listener, which use
        // other arguments.
        DimenUtil.fadeWindow(this.activity, 1.0F, 0.00253F, 300, 0, 0, 0.0F);
        this.dialog.show();
    }

    public void addItem(String name, int color) {
        TextView item = new TextView(this.activity);
        item.setText(name);
        item.setTextColor(color);
        item.setGravity(Gravity.CENTER);
        // Each item is a full-width row 45 dp high, the same unit layoutItems multiplies by the
        // item count.
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtil.dpToPx(this.activity, 45.0F)));
        item.setBackgroundResource(R.drawable.default_rectbutton);
        // The id is the list size before adding, e.g. the third item gets id 2.
        item.setId(this.items.size());
        item.setOnClickListener(this);
        this.items.add(item);
        this.itemsLayout.addView(item);
    }

    public void addItem(String name) {
        // Uses a fixed default text color.
        this.addItem(name, -16548865);
    }

    public void clearItems() {
        // Clearing the list makes ids restart at 0 for the next addItem.
        this.items.clear();
        this.itemsLayout.removeAllViews();
    }

    @Override
    public void onClick(View view) {
        // Without a listener every tap, including the exit button's, is ignored.
        if (this.listener == null) return;
        if (view.getId() == R.id.dialog_select_exit) {
            // The exit button reports id -1 with a fixed label.
            this.listener.onItemSelected(this, -1, "取消");
        } else {
            // Any other view id is an index into items.
            this.listener.onItemSelected(this, view.getId(), this.items.get(view.getId()).getText().toString());
        }
    }

    public interface OnSelectListener {
        void onItemSelected(SelectDialog dialog, int id, String text);
    }
}
