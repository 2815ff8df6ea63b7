/*
 * Every public method goes through one private builder. It makes a MessageDialog with a title, a
 * message and a single left button, which dismisses the dialog and, when the finish flag is set,
 * then finishes the activity that showed it.
 */
package com.wellano.operations.dialog;

import android.app.Activity;
import android.view.View;

import com.pelmelin.support.dialog.MessageDialog;

/**
 * One-button message dialogs, optionally closing the activity that shows them.
 */
public class MessageDialogs {

    public static void showDialog(Activity activity, String msg) {
        // Passes an empty title and never finishes the activity.
        show(activity, "", msg, false);
    }

    public static void showDialogAndFinish(Activity activity, String title, String msg) {
        show(activity, title, msg, true);
    }

    /**
     * Behaves exactly like showDialogAndFinish, since both pass finish as true.
     */
    public static void showDialogWillFinish(Activity activity, String title, String msg) {
        show(activity, title, msg, true);
    }

    private static void show(final Activity activity, String title, String msg, final boolean finish) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setLeftButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, while its activity still exists.
                dialog.dismiss();
                if (finish) {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }
}
