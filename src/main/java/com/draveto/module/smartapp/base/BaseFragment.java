/*
 * Fragment base with an optional content layout, an ad helper made on demand for each view, and
 * event logging through Analytics.
 */
package com.draveto.module.smartapp.base;

import androidx.fragment.app.Fragment;

import lib.smart.app.ad.AdHelper;
import lib.smart.app.ad.AdManager;
import lib.smart.app.analytics.Analytics;

import java.util.Map;

/**
 * Base of the framework's fragments: an optional content layout, one ad helper per fragment
 * view, and event logging.
 */
public class BaseFragment extends Fragment {
    private AdHelper adHelper;

    public BaseFragment() {
    }

    public BaseFragment(int layout) {
        super(layout);
    }

    /**
     * Created and attached on first call; the same helper comes back until onDestroyView.
     */
    public AdHelper getAd() {
        if (adHelper == null) {
            adHelper = AdManager.createHelper();
            adHelper.attach(this);
        }
        return adHelper;
    }

    public void logEvent(String code, Map<String, Object> params) {
        Analytics.onEvent(code, params);
    }

    @Override
    public void onDestroyView() {
        // Released and nulled before the view goes, so the fragment's next view gets a new helper.
        if (adHelper != null) {
            adHelper.release();
            adHelper = null;
        }
        super.onDestroyView();
    }
}
