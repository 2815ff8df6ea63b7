/*
 * Shows short toasts through one reused Toast, so a new message replaces the current text instead
 * of queuing another toast.
 */
package com.pelmelin.support.toast;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private Context context;

    private Toast toast;

    public ToastHelper(Application context) {
        this.context = context.getApplicationContext();
    }

    public void show(String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

}
