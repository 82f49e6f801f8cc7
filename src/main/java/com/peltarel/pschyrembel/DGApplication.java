/*
 * Keeps process-wide static references to the application context, stored in onCreate, and to the
 * MainActivity registered through setMainActivity, so background tasks and receivers can reach
 * both without a context of their own. Both stay null until set. getVersionInfo reads the
 * package's version through the stored context.
 */
package com.peltarel.pschyrembel;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

/**
 * Holds the application context and the running MainActivity for the services.
 */
public class DGApplication extends Application {

    private static Context appContext;
    private static MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    // Pair(versionName, versionCode); ("", 0) when the package can't be read
    public static Pair getVersionInfo() {
        try {
            // Needs onCreate to have run first, since appContext is null before that.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return new Pair(info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Pair("", 0);
    }
}
