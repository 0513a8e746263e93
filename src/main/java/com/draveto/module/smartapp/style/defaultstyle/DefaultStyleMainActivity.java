/*
 * Main screen that shows the home page popup only once two conditions hold: the popup has finished
 * loading and the activity is resumed. Either event can happen first, so both onResume and the
 * load callback call showHomePageAd, which checks both flags. Back presses first offer a rate
 * prompt, then an exit popup, and leave only when neither of them is shown.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

public class DefaultStyleMainActivity extends DefaultStyleBaseActivity {

    public final Handler handler = new Handler();

    public boolean resumed;
    public boolean homePageAdReady;

    private void onHomePageAdAllowed(boolean allowed) {
        homePageAdReady = allowed;
        // A false load result sets the flag to false, so the popup never shows. The check is
        // posted to the handler created with this activity and runs 200 ms later, rechecking
        // resumed at that moment.
        handler.postDelayed(() -> showHomePageAd(), 200L);
    }

    @Override
    public void onBackPressed() {
        final String event = "rate_condition_exit_app";
        if (showRateUsDialog(event)) {
            return;
        }

        final String position = "ad_popup_exit_app";

        if (getAd().tryShowPopup(position, ignored -> {})) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        homePageAdReady = false;
        getAd().preloadPopup("ad_popup_exit_app");
        getAd().loadPopup("ad_popup_home_page", allowed -> onHomePageAdAllowed(allowed));
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        showHomePageAd();
    }

    // Shows the home page popup only once it is loaded and the activity is in the foreground
    public final void showHomePageAd() {
        if (isFinishing()) {
            return;
        }
        if (resumed && homePageAdReady) {
            getAd().showPopup("ad_popup_home_page");
        }
    }
}
