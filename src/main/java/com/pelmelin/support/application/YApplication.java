package com.pelmelin.support.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import com.wellano.cache.ConcurrentCache;
import com.pelmelin.support.toast.ToastHelper;

import java.util.Iterator;
import java.util.List;

/**
 * Application subclass that exposes itself through a static instance and can act as an
 * uncaught-exception handler.
 */
public class YApplication extends Application implements Thread.UncaughtExceptionHandler {
    private static YApplication instance;
    private static final ConcurrentCache cache = new ConcurrentCache();
    private ToastHelper logger;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        logger = new ToastHelper(this);
        // Report each running app process.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo process = iterator.next();
            onProcessFound(process.processName);
        }
    }

    /**
     * Called once for each process name found during onCreate. The default ignores it.
     */
    protected void onProcessFound(String process) {
    }

    public static final YApplication getInstance() {
        return instance;
    }

    /**
     * Calls msg.toString(), so a null msg throws NullPointerException.
     */
    public void log(Object msg) {
        logger.show(msg.toString());
    }

    /**
     * Restarts the app from its launch activity: the crash is printed, the launch activity is
     * started, and this process, whose thread died, ends.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        Intent startMainActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Activities above the launch activity are cleared when it restarts.
        startMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMainActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
