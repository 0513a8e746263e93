package com.draveto.module.smartapp.base;

import androidx.appcompat.app.AppCompatActivity;

import lib.smart.app.ad.AdHelper;
import lib.smart.app.ad.AdManager;

/**
 * Base of the framework's activities: it hands out one ad helper per activity, released on
 * destroy.
 */
public class BaseActivity extends AppCompatActivity {
    private AdHelper adHelper;

    public AdHelper getAd() {
        if (adHelper == null) {
            adHelper = AdManager.createHelper();
            adHelper.attach(this);
        }
        return adHelper;
    }

    @Override
    protected void onDestroy() {
        if (adHelper != null) {
            adHelper.release();
        }
        super.onDestroy();
    }

    public interface RewardListener {
        void onRewarded();
    }

    public interface ActionCallback {
        void onAction();
    }
}
