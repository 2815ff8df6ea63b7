package com.wellano.operations;

import cn.jpush.android.api.JPushInterface;

import com.wellano.operations.service.RefreshDataService;
import com.tencent.a.a.f.d;
import com.tencent.a.a.f.g;
import com.pelmelin.support.application.YApplication;
import com.pelmelin.support.log.Log2;
import com.pelmelin.support.log.LogConfig;
import com.pelmelin.support.data.cache.CacheProvider;
import com.pelmelin.support.data.cache.MemoryDiskCache;

/**
 * 应用
 */
public class OperationsApplication extends YApplication {

    private d sdkManager;

    private static OperationsApplication instance2;

    private MemoryDiskCache appConfig = null;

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
        RefreshDataService.Companion.dispatchBroadcast(this,"RefreshDateService::UpdateApplication");

        instance2 = this;

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        appConfig = CacheProvider.getCache(this);

        //初始化
        com.tencent.smtt.sdk.d.b(this, null);

        //Bugly
        com.tencent.bugly.crashreport.a_2.a(getApplicationContext(), "", true);

        Log2.setConfig(new LogConfig() {

            @Override
            public String getTag() {
                return "Operations";
            }
            @Override
            public void log(int priority, Class clazz, String tag, String msg) {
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

        sdkManager = g.a(OperationsApplication.this, "");

        // 将该app注册到微信
        sdkManager.a("");
    }

    public MemoryDiskCache getAppConfig() {
        return appConfig;
    }

    public static OperationsApplication getInstance2(){
        return instance2;
    }

}
