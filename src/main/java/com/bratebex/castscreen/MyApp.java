/*
 * Application class that runs the parent application's setup, then prepares the utility library
 * and turns its logging off, and gives the framework an AppConfig with a distribution channel and
 * the activity to use as main.
 */
package com.bratebex.castscreen;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import lib.module.core.app.config.AppConfig;

import com.draveto.module.smartapp.app.QXApplication;
import com.bratebex.castscreen.ui.activity.MainActivity;

public class MyApp extends QXApplication {
    public static boolean adRewarded;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before other utilcode helpers, such as the SPUtils calls made elsewhere, are
        // used.
        Utils.init(this);
        LogUtils.getConfig().setLogSwitch(false);
    }

    @Override
    public AppConfig createAppConfig() {
        AppConfig appConfig = new AppConfig(getApplicationContext());
        appConfig.channel = "oppo";
        appConfig.mainActivityClass = MainActivity.class;
        return appConfig;
    }
}
