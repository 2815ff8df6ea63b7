/*
 * Shows a centered modal message with an HTML title and message and up to three HTML-labelled
 * buttons. Both constructors read the screen metrics, inflate the layout and build the Dialog
 * once, then clear every text, listener and icon field. Setters only record values, and nothing
 * reaches the views until show() runs applyContent(). applyContent hides whatever is null and
 * picks button backgrounds from which buttons are present. It only ever sets views GONE, so a view
 * hidden by one show() stays hidden on a later one.
 */
package com.pelmelin.support.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellano.operations.R;

public class MessageDialog {
    private Context context;
    private LayoutInflater inflater;
    private DisplayMetrics metrics;
    private View rootView;
    private TextView titleView, messageView, middleDivider, leftDivider;
    private LinearLayout buttonsLayout;
    private TextView leftButton, middleButton, rightButton;
    private String titleText, messageText, leftText, middleText, rightText;
    private View.OnClickListener leftListener, middleListener, rightListener;
    private Dialog dialog;
    private Drawable iconDrawable;

    /**
     * Takes the inflater from the activity; the Context constructor below gets it as a system
     * service, and otherwise both build the dialog the same way.
     */
    public MessageDialog(Activity activity) {
        context = activity;
        inflater = activity.getLayoutInflater();
        metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // These metrics fix the dialog width in initViews and the icon size in applyContent.
        manager.getDefaultDisplay().getMetrics(metrics);

        this.initViews();
        this.resetFields();
    }

    public MessageDialog(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        this.initViews();
        this.resetFields();
    }

    private void initViews() {
        // Inflated without a parent, so its layout params are set by hand at the end of initViews.
        rootView = inflater.inflate(R.layout.dialog_basisi, null, false);
        titleView = (TextView) rootView.findViewById(R.id.basisdialog_title);
        messageView = (TextView) rootView.findViewById(R.id.basisdialog_context);
        leftButton = (TextView) rootView.findViewById(R.id.basisdialog_buttonleft);
        middleButton = (TextView) rootView.findViewById(R.id.basisdialog_buttonmiddle);
        rightButton = (TextView) rootView.findViewById(R.id.basisdialog_buttonright);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.basisdialog_lineralayout);
        leftDivider = (TextView) rootView.findViewById(R.id.basisdialog_lefttext);
        middleDivider = (TextView) rootView.findViewById(R.id.basisdialog_middletext);

        dialog = new Dialog(context, R.style.basisDialogBackground);
        // Outside touches do not cancel by default; setCancelOnTouchOutside changes that.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(rootView);
        // A do-nothing cancel listener stays in place until setOnCancelListener replaces it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        dialog.getWindow().setWindowAnimations(R.style.basisDialogAnimation);
        // The content is 75% of screen width, e.g. 1080 px gives 810 px, with full parent height.
        rootView.setLayoutParams(new FrameLayout.LayoutParams((int) (0.75 * metrics.widthPixels), FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void resetFields() {
        this.titleText = null;
        this.messageText = null;
        this.leftText = null;
        this.rightText = null;
        this.middleText = null;
        this.leftListener = null;
        this.middleListener = null;
        this.rightListener = null;
        this.iconDrawable = null;
    }

    public MessageDialog setTitle(CharSequence title) {
        // A null title throws on toString(); the text is only stored here, not yet shown.
        this.titleText = new String(title.toString());
        return this;
    }

    public MessageDialog setMessage(CharSequence message) {
        this.messageText = new String(message.toString());
        return this;
    }

    public MessageDialog setLeftButton(CharSequence text, View.OnClickListener listener) {
        this.leftText = new String(text.toString());
        this.leftListener = listener;
        return this;
    }

    public MessageDialog setRightButton(CharSequence text, View.OnClickListener listener) {
        this.rightText = new String(text.toString());
        this.rightListener = listener;
        return this;
    }

    /**
     * The view is appended to the buttons layout at once, after its existing children, without
     * waiting for applyContent.
     */
    public MessageDialog addCustomView(View newView) {
        buttonsLayout.addView(newView);
        return this;
    }

    public MessageDialog show() {
        applyContent();
        // applyContent must run first so the views reflect the fields set since construction.
        dialog.show();
        return this;
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing.
        if (this.isShowing()) this.dialog.dismiss();
    }

    public MessageDialog setCancelOnTouchOutside(boolean value) {
        this.dialog.setCanceledOnTouchOutside(value);
        return this;
    }

    public MessageDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.dialog.setOnCancelListener(listener);
        return this;
    }

    // perform change, set this.fields before call applyContent()
    private void applyContent() {
        // set text
        if (messageText != null)
            messageView.setText(Html.fromHtml(messageText));
        else messageView.setVisibility(View.GONE);
        // The title is hidden when null or empty, while the message is hidden only when null, so
        // an empty message keeps its view.
        if (titleText == null || titleText.isEmpty())
            titleView.setVisibility(View.GONE);
        else titleView.setText(Html.fromHtml(titleText));
        // Each absent button takes its divider with it; the right button has no divider of its
        // own.
        if (leftText == null) {
            leftButton.setVisibility(View.GONE);
            leftDivider.setVisibility(View.GONE);
        }
        if (middleText == null) {
            middleButton.setVisibility(View.GONE);
            middleDivider.setVisibility(View.GONE);
        }
        if (rightText == null)
            rightButton.setVisibility(View.GONE);

        // set listener and text
        if (leftText != null) {
            // Listeners are attached only to buttons that have text.
            leftButton.setText(Html.fromHtml(leftText));
            leftButton.setOnClickListener(leftListener);
        }
        if (middleText != null) {
            middleButton.setText(Html.fromHtml(middleText));
            middleButton.setOnClickListener(middleListener);
        }
        if (rightText != null) {
            rightButton.setText(Html.fromHtml(rightText));
            rightButton.setOnClickListener(rightListener);
        }

        // set button background
        if (leftText != null && middleText == null && rightText == null) { // only left
            // A lone left button gets a single full background, and both dividers are hidden.
            leftButton.setBackgroundResource(R.drawable.basisdialog_buttondefault);
            leftDivider.setVisibility(View.GONE);
            middleDivider.setVisibility(View.GONE);
        }
        if (leftText != null && middleText == null && rightText != null) { // left and right
            leftButton.setBackgroundResource(R.drawable.basisdialog_button_left);
            rightButton.setBackgroundResource(R.drawable.basisdialog_button_right);
            // With left and right, the left divider stays visible.
            middleDivider.setVisibility(View.GONE);
        }
        if (leftText == null && middleText != null && rightText == null) { // only middle
            middleButton.setBackgroundResource(R.drawable.basisdialog_button_middle);
            leftDivider.setVisibility(View.GONE);
            middleDivider.setVisibility(View.GONE);
        }
        if (leftText != null && middleText != null && rightText == null) {
            leftButton.setBackgroundResource(R.drawable.basisdialog_button_left);
            // With left and middle, the middle button comes last and takes the right-edge
            // background.
            middleButton.setBackgroundResource(R.drawable.basisdialog_button_right);
            middleDivider.setVisibility(View.GONE);
        }
        if (leftText == null && middleText != null && rightText != null) {
            // With middle and right, the middle button comes first and takes the left-edge
            // background.
            middleButton.setBackgroundResource(R.drawable.basisdialog_button_left);
            rightButton.setBackgroundResource(R.drawable.basisdialog_button_right);
            leftDivider.setVisibility(View.GONE);
        }
        // Three buttons use left, middle and right shapes with both dividers shown; no branch
        // matches a lone right button, which keeps its layout background.
        if (leftText != null && middleText != null && rightText != null) {
            leftButton.setBackgroundResource(R.drawable.basisdialog_button_left);
            middleButton.setBackgroundResource(R.drawable.basisdialog_button_middle);
            rightButton.setBackgroundResource(R.drawable.basisdialog_button_right);
        }

        if (iconDrawable != null) {
            // The icon's side is a tenth of 85% of screen width, e.g. 1080 px gives 918 / 10 = 91
            // px, and it is drawn to the left of the message.
            int iconWidth = (int) (metrics.widthPixels * 0.85);
            iconDrawable.setBounds(0, 0, iconWidth / 10, iconWidth / 10);
            messageView.setCompoundDrawables(iconDrawable, null, null, null);
        }
    }
}
