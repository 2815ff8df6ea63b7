/*
 * Shows a centered modal update notice with version, release date and an HTML message, and hands
 * both button taps to an OnUpdateListener. The constructor reads the screen metrics and builds the
 * whole dialog once through initViews; setters only write into the already inflated views. Tapping
 * the update button passes the buttons and the hidden progress views to onUpdate, so the listener
 * drives the download display. No tap closes the dialog by itself.
 */
package com.pelmelin.support.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellano.operations.R;

public class UpdateDialog implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    private DisplayMetrics metrics;
    private View rootView;
    private TextView titleView, versionView, dateView, messageView;
    private View progressLayout;
    private ProgressBar progressBar;
    private View noUpdateButton;
    private TextView updateButton;
    private Dialog dialog;
    private OnUpdateListener listener;

    public UpdateDialog(Activity activity) {
        // There is no listener until setListener is called, and taps before then do nothing.
        this.listener = null;
        this.context = activity;
        this.inflater = activity.getLayoutInflater();
        this.metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(this.metrics);

        this.initViews();
    }

    @Override
    public void onClick(View view) {
        // With no listener set, taps are ignored and the dialog stays open.
        if (this.listener == null) {
            return;
        }
        int id = view.getId();
        // Ids from the inflated layout select which callback runs; taps on any other view are
        // ignored.
        if (id == R.id.updatedialog_noupdate) {
            this.listener.onNoUpdate(this);
        } else if (id == R.id.updatedialog_update) {
            // Passes the views so the listener can swap the buttons for progress and update the
            // bar.
            this.listener.onUpdate(this, this.noUpdateButton, this.progressLayout, this.updateButton, this.progressBar);
        }
    }

    public void setListener(OnUpdateListener value) {
        this.listener = value;
    }

    private void initViews() {
        this.rootView = this.inflater.inflate(R.layout.dialog_update, null, false);

        this.titleView = (TextView) this.rootView.findViewById(R.id.updatedialog_title);
        this.versionView = (TextView) this.rootView.findViewById(R.id.updatedialog_versionnmame);
        this.dateView = (TextView) this.rootView.findViewById(R.id.updatedialog_date);
        this.messageView = (TextView) this.rootView.findViewById(R.id.updatedialog_updatemsg);

        this.progressLayout = this.rootView.findViewById(R.id.updatedialog_progress_layout);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.updatedialog_progress_progress);
        // Progress stays hidden until a listener shows it.
        this.progressLayout.setVisibility(View.GONE);

        this.noUpdateButton = this.rootView.findViewById(R.id.updatedialog_noupdate);
        this.noUpdateButton.setOnClickListener(this);
        this.updateButton = (TextView) this.rootView.findViewById(R.id.updatedialog_update);
        this.updateButton.setOnClickListener(this);

        this.dialog = new Dialog(this.context, R.style.basisDialogBackground);
        // Outside touches never cancel; the back key still can, reaching the empty cancel
        // listener.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setContentView(this.rootView);
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        this.dialog.getWindow().setWindowAnimations(R.style.basisDialogAnimation);
        // Width is 85% of the screen, e.g. 1080 px gives 918 px, with full parent height.
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams((int) (0.85 * this.metrics.widthPixels), FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setVersionName(String value) {
        this.versionView.setText(value);
    }

    public void setReleaseDate(String value) {
        this.dateView.setText(value);
    }

    public void setUpdateMessage(String value) {
        // Only the message is parsed as HTML; version and date are plain text.
        this.messageView.setText(Html.fromHtml(value));
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing.
        if (this.isShowing()) this.dialog.dismiss();
    }

    public void show() {
        this.dialog.show();
    }

    public interface OnUpdateListener {
        void onNoUpdate(UpdateDialog dialog);

        void onUpdate(UpdateDialog dialog, View noUpdate, View progressLayout, TextView update, ProgressBar progressBar);
    }
}
