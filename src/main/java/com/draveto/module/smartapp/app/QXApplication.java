package com.draveto.module.smartapp.app;

import android.app.Application;

import lib.module.core.app.config.AppConfig;
import lib.smart.app.config.ConfigProvider;
import lib.tools.common.util.BackgroundExecutor;

/**
 * The app's Application: it builds the AppConfig through createAppConfig and fetches the remote
 * config in the background.
 */
public class QXApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.setInstance(createAppConfig());
        BackgroundExecutor.getInstance().execute(() -> ConfigProvider.refresh(this));
    }

    public AppConfig createAppConfig() {
        return new AppConfig(getApplicationContext());
    }
}
