package com.bratebex.castscreen;

import b.d.a.d.c0;
import b.d.a.d.q;
import lib.module.core.app.config.AppConfig;

import com.draveto.module.smartapp.app.QXApplication;
import com.bratebex.castscreen.ui.activity.MainActivity;

public class MyApp extends QXApplication {
    public static boolean globalFlag;

    @Override
    public void onCreate() {
        // The base application is set up first, before the calls below run.
        super.onCreate();
        c0.b(this);
        q.p().x(false);
    }

    @Override
    public AppConfig createAppConfig() {
        AppConfig appConfig = new AppConfig(getApplicationContext());
        // The channel and main activity are fixed in code for this build.
        appConfig.channel = "oppo";
        appConfig.mainActivityClass = MainActivity.class;
        return appConfig;
    }
}
