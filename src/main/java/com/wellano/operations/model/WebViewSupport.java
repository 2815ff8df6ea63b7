/*
 * Exposes methods to JavaScript running in a WebView, tied to one operator activity. The page can
 * read the cached user, login and shop data as JSON or text, ask for a phone call through a
 * confirm dialog, choose a camera or gallery image, and send log text. Each read goes to the app
 * config cache at the time of the call.
 */
package com.wellano.operations.model;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.activity.OperatorActivity;
import com.wellano.operations.model.login.UserInfo;
import com.wellano.operations.storage.StoragePaths;
import com.pelmelin.support.dialog.MessageDialog;
import com.pelmelin.support.permission.IdCardValidator;
import com.pelmelin.support.log.Log2;

/**
 * WebView支持类，为WebView提供接口
 */

public class WebViewSupport {

    public static final String SHOPINFO_KEY = "SHOPINFO";

    private OperatorActivity mContextActivity;

    public WebViewSupport(OperatorActivity mContextActivity) {
        this.mContextActivity = mContextActivity;
    }


    /**
     * Shows a dialog with the number; the call is placed only after the right button is tapped,
     * and both buttons dismiss the dialog first. The labels carry inline HTML for colour and bold.
     */
    @JavascriptInterface
    public void call(final String phone) {
        final MessageDialog clickCallDialog = new MessageDialog(mContextActivity);
        clickCallDialog.setMessage(phone);

        clickCallDialog.setLeftButton("<font color=#037BFF>取消</font>", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallDialog.dismiss();
            }
        });

        clickCallDialog.setRightButton("<font color=#037BFF><B>呼叫</B></font>", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallDialog.dismiss();
                IdCardValidator.callPhone(mContextActivity, phone);
            }
        });

        clickCallDialog.show();
    }

    /**
     * Returns province, city and area in that order, each read from a freshly deserialized cached
     * user.
     */
    @JavascriptInterface
    public String[] getLocation() {
        return new String[]{UserInfo.getInstance().getProvince(), UserInfo.getInstance().getCity(),
                UserInfo.getInstance().getArea()};
    }

    @JavascriptInterface
    public String getUserInfo() {
        return UserInfo.getInstance().onSerialization();
    }

    @JavascriptInterface
    public void showLogOnWindow(String string) {
        OperationsApplication.getApplication().showLogWindow(string);
    }

    @JavascriptInterface
    public void printLog(String msg) {
        Log2.log(mContextActivity, msg);
    }

    /**
     * Returns the cached phone and password as JSON text, read again from the config on each call.
     */
    @JavascriptInterface
    public String getLoginInfo() {
        return UserInfo.UserLoginInfo.getCacheData().onSerialization();
    }

    @JavascriptInterface
    public String getShopInfo() {
        return OperationsApplication.getApplication().getAppConfig().getString(SHOPINFO_KEY);
    }

    /**
     * Action 0 takes a photo into a new file named by the current millisecond time, for example
     * "img/1700000000000.png"; any other value opens the image picker instead.
     */
    @JavascriptInterface
    public void loadImage(int action) {
        if (action == 0) {
            mContextActivity.capturePhoto(StoragePaths.getExternalFile("img/" + System.currentTimeMillis() + ".png"));
        } else {
            mContextActivity.pickImage();
        }
    }

    /**
     * Always returns the fixed type "1", whatever user is cached.
     */
    @JavascriptInterface
    public String getUserType() {
        return "1";
    }
}
