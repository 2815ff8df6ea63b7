/*
 * Application object that, during onCreate, enqueues a data refresh, records itself as the static
 * instance, then sets up push, the cache, the X5 web engine, crash reporting, logging and the
 * WeChat API in that order. Other code reaches it through getApplication() and reads the cache
 * through getAppConfig(). Both return null until onCreate reaches the matching assignment.
 */
package com.wellano.operations;

import cn.jpush.android.api.JPushInterface;

import com.wellano.operations.service.RefreshDataService;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.pelmelin.support.application.YApplication;
import com.pelmelin.support.log.Log2;
import com.pelmelin.support.log.LogConfig;
import com.pelmelin.support.data.cache.CacheProvider;
import com.pelmelin.support.data.cache.MemoryDiskCache;

/**
 * 应用
 */
public class OperationsApplication extends YApplication {

    private IWXAPI sdkManager;

    private static OperationsApplication instance;

    private MemoryDiskCache appConfig = null;

    /**
     * Static and never reassigned in this class, so isDebugMode() always returns true.
     */
    private static boolean debugMode = true;

    public static boolean isDebugMode() {
        return debugMode;
    }

    @Override
    protected void onProcessFound(String processName) {
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // instance is still unset at this point, so getApplication() would return null here.
        RefreshDataService.Companion.enqueueRefresh(this,"RefreshDateService::UpdateApplication");

        instance = this;

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // appConfig stays null until this line, so getAppConfig() called before onCreate returns
        // null.
        appConfig = CacheProvider.getCache(this);

        //初始化
        QbSdk.initX5Environment(this, null);

        //Bugly
        CrashReport.initCrashReport(getApplicationContext(), "", true);

        Log2.setConfig(new LogConfig() {

            @Override
            public String getTag() {
                return "Operations";
            }
            @Override
            public void print(int priority, Class clazz, String tag, String msg) {
            }
            @Override
            public boolean isEnabled() {
                return true;
            }
            @Override
            public boolean isDebug() {
                return true;
            }
        });

        sdkManager = WXAPIFactory.createWXAPI(OperationsApplication.this, "");

        // 将该app注册到微信
        sdkManager.registerApp("");
    }

    public MemoryDiskCache getAppConfig() {
        return appConfig;
    }

    public static OperationsApplication getApplication() {
        return instance;
    }

    /**
     * Forwards msg to log and does nothing else here; showLogWindow below does the same.
     */
    public void showToast(String msg) {
        log(msg);
    }

    public void showLogWindow(String msg) {
        log(msg);
    }

}
