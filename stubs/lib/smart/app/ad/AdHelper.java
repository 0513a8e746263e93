package lib.smart.app.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import lib.module.base.ad.AdLoadListener;

/**
 * Stand-in for the ad SDK on one screen. It shows no ad: every call is logged under the tag
 * "AdHelper", every load reports loaded, every shown reward is granted, and no interstitial or
 * popup is ever on screen, so the callers' fallbacks run.
 */
public class AdHelper {
    public static final String TAG = "AdHelper";

    public final Handler handler = new Handler(Looper.getMainLooper());

    private void answer(String call, String code, AdLoadListener listener, boolean result) {
        Log.i(TAG, call + " " + code + " -> " + result);
        if (listener != null) {
            handler.post(() -> listener.onAdLoaded(result));
        }
    }

    public void attach(Object host) {
        Log.i(TAG, "attach " + host.getClass().getSimpleName());
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    public void loadBanner(String code, View container) {
        Log.i(TAG, "loadBanner " + code);
    }

    public void loadBanner(View container) {
        loadBanner("ad_banner_default", container);
    }

    public void showBanner(String code, View container) {
        loadBanner(code, container);
    }

    public void preloadInterstitial(String code) {
        Log.i(TAG, "preloadInterstitial " + code);
    }

    public void loadInterstitial(String code, AdLoadListener listener) {
        answer("loadInterstitial", code, listener, true);
    }

    public void showInterstitial(String code) {
        Log.i(TAG, "showInterstitial " + code);
    }

    /**
     * Returns whether an interstitial went on screen: never, so the caller goes on.
     */
    public boolean showInterstitialIfReady(String code, AdLoadListener listener) {
        Log.i(TAG, "showInterstitialIfReady " + code + " -> false");
        return false;
    }

    public void preloadPopup(String code) {
        Log.i(TAG, "preloadPopup " + code);
    }

    public void loadPopup(String code, AdLoadListener listener) {
        answer("loadPopup", code, listener, true);
    }

    public void showPopup(String code) {
        Log.i(TAG, "showPopup " + code);
    }

    public boolean tryShowPopup(String code, AdLoadListener listener) {
        Log.i(TAG, "tryShowPopup " + code + " -> false");
        return false;
    }

    public void preloadRewardAd(String code) {
        Log.i(TAG, "preloadRewardAd " + code);
    }

    public void loadRewardAd(String code, AdLoadListener listener) {
        answer("loadRewardAd", code, listener, true);
    }

    public void showRewardAd(String code, AdLoadListener listener) {
        answer("showRewardAd", code, listener, true);
    }

    public boolean isAdUnlockable(String position) {
        Log.i(TAG, "isAdUnlockable " + position + " -> true");
        return true;
    }
}
