package com.draveto.module.smartapp.app;

import com.draveto.module.smartapp.base.BaseActivity;

import lib.smart.app.analytics.Analytics;

import java.util.Map;

/**
 * The app's activity base: event reporting and rewarded ads.
 */
public class QXActivity extends BaseActivity {
    public void reportEvent(String code, Map<String, Object> params) {
        Analytics.onEvent(code, params);
    }

    public void trackEvent(String code) {
        Analytics.onEvent(code, null);
    }

    public void trackEventWithParams(String code, Map<String, Object> params) {
        Analytics.onEvent(code, params);
    }

    /**
     * The listener hears only of an earned reward.
     */
    public void showRewardAd(String code, RewardListener listener) {
        getAd().showRewardAd(code, rewarded -> {
            if (rewarded) {
                listener.onRewarded();
            }
        });
    }
}
