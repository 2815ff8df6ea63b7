/*
 * Gives an activity ready-made ways to tell the user things: one reusable progress dialog, message
 * dialogs that call onRetry when closed, and short toasts. The many show and hide methods are
 * aliases for showMessageDialog, showToast, showProgress and hideProgress, so they behave the same
 * whatever their name. The progress dialog and the permission manager are created on first use and
 * then kept in fields. The task and permission accessors only hand back what YActivity provides.
 */
package com.pelmelin.support.activity.V2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.pelmelin.support.activity.YActivity;
import com.pelmelin.support.dialog.MessageDialog;
import com.pelmelin.support.executor.TaskRunner;
import com.pelmelin.support.permission.PermissionHelper;
import com.pelmelin.support.permission.PermissionManager;

/**
 * Activity base that tells the user what is going on: a progress dialog while work runs, message
 * dialogs (tips, errors, successes) whose closing calls onRetry, and toasts.
 */
public class YNotifyActivity extends YActivity {

    /**
     * Created by the first showProgress call and reused afterwards; the other progress methods
     * check for null because it is absent until then.
     */
    private ProgressDialog progressDialog;
    private PermissionManager permissionManager;

    /**
     * Runs when a shown message dialog is closed. Empty by default.
     */
    public void onRetry() {
    }

    private void showMessageDialog(String msg) {
        // No dialog is shown on an activity that is already finishing, so onRetry is not called in
        // that case either.
        if (isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setLeftButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismiss comes first so the dialog is already closed when onRetry runs.
                onRetry();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cancelling, for example with back, also leads to onRetry, so closing the dialog
                // without the button still triggers it.
                onRetry();
            }
        });
        dialog.show();
    }

    public void showTip(String msg) {
        showMessageDialog(msg);
    }

    public void showError(String msg) {
        showMessageDialog(msg);
    }

    public void showErrorMessage(String msg) {
        showMessageDialog(msg);
    }

    public void showErrorTip(String msg) {
        showMessageDialog(msg);
    }

    public void showSuccess(String msg) {
        showMessageDialog(msg);
    }

    public void showSuccessMessage(String msg) {
        showMessageDialog(msg);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(String msg) {
        showToast(msg);
    }

    public void showHint(String msg) {
        showToast(msg);
    }

    public void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so the user can't close it with back; only hideProgress and its
            // aliases dismiss it.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        // The message is still updated while finishing, but show is skipped.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    public void setProgressMessage(String msg) {
        // Before the first showProgress there is no dialog, and the call does nothing.
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        }
    }

    public void updateProgress(String msg) {
        setProgressMessage(msg);
    }

    public void hideProgress() {
        // Does nothing when no dialog exists or it is not showing, so repeated calls do nothing
        // more.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissProgress() {
        hideProgress();
    }

    public void showLoading(String msg) {
        showProgress(msg);
    }

    public void showLoadingDialog(String msg) {
        showProgress(msg);
    }

    public void hideLoading() {
        hideProgress();
    }

    public void dismissLoading() {
        hideProgress();
    }

    public boolean isLoadingShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void executeTask(Runnable task) {
        runInBackground(task);
    }

    public TaskRunner executor() {
        return getTaskExecutor();
    }

    public TaskRunner getExecutor() {
        return getTaskExecutor();
    }

    public PermissionHelper permissionHelper() {
        return getPermissionHelper();
    }

    public PermissionHelper permissions() {
        return getPermissionHelper();
    }

    public PermissionHelper pickState() {
        return getPermissionHelper();
    }

    public PermissionManager permissionManager() {
        // Built once with this activity for both arguments, then returned by every later call.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this, this);
        }
        return permissionManager;
    }
}
