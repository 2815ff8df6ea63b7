/*
 * Base activity whose behaviour every operator screen inherits. While the activity is resumed, it
 * listens for two broadcasts. A connection-error broadcast shows a tip, and a dialog broadcast
 * opens a message dialog built from the intent's extras. A retry calls the `onRefreshData` hook,
 * which does nothing unless a subclass overrides it. When `saveStateEnabled` is set, the instance
 * state is filled by `BundleUtils`. Glide's memory cache is cleared on destroy, and a refresh is
 * queued with `RefreshDataService` on finish.
 */
package com.wellano.operations.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.wellano.operations.OperationsApplication;
import com.wellano.operations.service.RefreshDataService;
import com.pelmelin.support.activity.V3.ImageLoadActivity;
import com.pelmelin.support.data.BundleUtils;
import com.pelmelin.support.data.cache.Cache;
import com.pelmelin.support.data.cache.CacheProvider;
import com.pelmelin.support.dialog.MessageDialog;

import java.lang.reflect.InvocationTargetException;

public class OperatorActivity extends ImageLoadActivity {

    /**
     * Static, so a single instance is shared by every subclass. It is built when the class
     * initialises, which needs `OperationsApplication.getApplication()` to be available by then.
     */
    private static final Cache<String> appCache = CacheProvider.getStringCache(OperationsApplication.getApplication());

    private BroadcastReceiver connectErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OperatorActivity.this.showTip("无法与远程服务器通信！");
        }
    };

    private BroadcastReceiver messageDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra keys must match the ones the sender puts in the intent. A missing extra
            // comes back as null and is handed to the dialog unchanged.
            if (intent.getAction().equals("MessageServerReceiver::CreateDialog")) {
                String title = intent.getStringExtra("MessageServerReceiver::Dialog->title");
                String message = intent.getStringExtra("MessageServerReceiver::Dialog->msg");

                final MessageDialog dialog = new MessageDialog(OperatorActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(message);
                // The dialog is final so that the listener can dismiss that same instance. It is
                // the dialog's only button.
                dialog.setLeftButton("我知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    };

    /**
     * Retry runs the same refresh hook, so subclasses only override `onRefreshData` to support
     * both.
     */
    @Override
    public void onRetry() {
        onRefreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered in `onResume` and removed in `onPause`, so only the foreground
        // activity reacts. The two calls must stay paired, because unregistering a receiver that
        // is not registered throws `IllegalArgumentException`.
        registerReceiver(connectErrorReceiver, new IntentFilter("Action::com.pelmelin.support.http.Request::ConnectException"));
        registerReceiver(messageDialogReceiver, new IntentFilter("MessageServerReceiver::CreateDialog"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectErrorReceiver);
        unregisterReceiver(messageDialogReceiver);

        super.onPause();
    }

    /**
     * No-op by default. Subclasses fill it in to reload their data on retry.
     */
    protected void onRefreshData() {

    }

    /* 是否启动保存 */
    private boolean saveStateEnabled = false;

    /* 设置保存开关 */
    protected void setSaveStateEnabled(boolean enabled) {
        // This must be set before the system calls `onSaveInstanceState`, since that method reads
        // the flag.
        this.saveStateEnabled = enabled;
    }

    protected void showMessage(String msg) {
        // Toasts go through the application object rather than this activity's context.
        OperationsApplication.getApplication().showToast(msg);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The reflective fill can throw. Each exception is only printed, so
            // `super.onSaveInstanceState` still runs.
            if (saveStateEnabled) {
                BundleUtils.BundleFiller.fillBundle(this, outState);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Frees Glide's in-memory images each time an activity is destroyed. Any exception is
            // swallowed so destruction is never interrupted.
            Glide.get(this).clearMemory();
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        // The refresh is queued before `super.finish()`, under the action string the service
        // receives.
        RefreshDataService.Companion.enqueueRefresh(this, "RefreshDateService::Gc");

        super.finish();
    }
}
