package com.draveto.module.smartapp.app;

import com.draveto.module.smartapp.base.BaseFragment;

import lib.smart.app.ad.AdHelper;
import lib.smart.app.analytics.Analytics;

/**
 * The app's fragment base: its ad helper and event reporting.
 */
public class QXFragment extends BaseFragment {
    public QXFragment(int layout) {
        super(layout);
    }

    public AdHelper getAdManager() {
        return getAd();
    }

    public void reportEvent(String code) {
        Analytics.onEvent(code, null);
    }
}
