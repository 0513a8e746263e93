/*
 * Robolectric tests for the framework's main screen. They cover when the home popup ad appears,
 * the rate-us dialog on back, the rules behind rate-us timing, and the remove-ads view bound to a
 * purchase flag. Outcomes are read from the AdHelper log lines, from dialogs found by fragment
 * tag, and from shared preferences. Preferences written by one test are not cleared here.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import app.navigation.StatusBarUtils;
import app.prefs.PrefsUtils;

import base.kit.common.feature.rating.RateUsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The framework's main screen: the rate-us dialog and popups, and the remove-ads entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    private static boolean adLogged(String message) {
        // Matches a whole AdHelper log line exactly, so a message that only contains the text does
        // not count.
        return ShadowLog.getLogsForTag("AdHelper").stream().anyMatch(l -> l.msg.equals(message));
    }

    /**
     * Finds the dialog fragment by its tag, clicks the given button on its AlertDialog, then idles
     * so the click's effects run.
     */
    private static void clickDialog(DefaultStyleMainActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.requireDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void homePopupWaitsForLoadAndResume() throws Exception {
        // A popup that the ad SDK does not allow is not shown (the stand-in's own answer dropped).
        ActivityController<DefaultStyleMainActivity> refused = Robolectric.buildActivity(DefaultStyleMainActivity.class).create();
        // Drops the messages pending on the ad handler, so that the only answer the activity gets
        // is the false passed in by reflection below.
        refused.get().getAd().handler.removeCallbacksAndMessages(null);
        Method allowed = DefaultStyleMainActivity.class.getDeclaredMethod("onHomePageAdAllowed", boolean.class);
        allowed.setAccessible(true);
        allowed.invoke(refused.get(), false);
        // The 300 ms idle runs any late work before resume, and with the answer false the popup
        // must still not appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        refused.start().resume();
        assertFalse(adLogged("showPopup ad_popup_home_page"));

        ActivityController<DefaultStyleMainActivity> controller = Robolectric.buildActivity(DefaultStyleMainActivity.class).create();
        // Without interference, the answer arrives within 300 ms and marks the ad ready. The popup
        // waits for resume before it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(controller.get().homePageAdReady);
        assertFalse(adLogged("showPopup ad_popup_home_page"));
        controller.start().resume();
        assertTrue(adLogged("showPopup ad_popup_home_page"));
    }

    @Test
    public void backAsksForARatingOnceThenTriesTheExitPopup() {
        DefaultStyleMainActivity activity = Robolectric.buildActivity(DefaultStyleMainActivity.class).setup().get();
        // The first back shows the rate-us dialog instead of leaving. Its positive button opens
        // the app's market page, and the activity stays open.
        activity.onBackPressed();
        idle();
        clickDialog(activity, "rateUsDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.bratebex.castscreen",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        // The second back skips the rating, tries the exit popup, which is not ready, and then
        // finishes.
        activity.onBackPressed();
        assertTrue(adLogged("tryShowPopup ad_popup_exit_app -> false"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsAtMostOnceADayAndNeverAfterRating() {
        // The first check passes and records the showing, so an immediate second check fails.
        assertTrue(RateUsHelper.canShowRateUs(context, "rate_condition_exit_app"));
        assertFalse(RateUsHelper.canShowRateUs(context, "rate_condition_exit_app"));
        // Moving the last showing back by one full INTERVAL makes the dialog allowed again.
        PrefsUtils.putLong(context, "rate_us_last_shown", System.currentTimeMillis() - RateUsHelper.INTERVAL);
        assertTrue(RateUsHelper.canShowRateUs(context, "rate_condition_exit_app"));
        // Even with the last-shown time reset to 0, a recorded rating blocks the dialog for good.
        PrefsUtils.putLong(context, "rate_us_last_shown", 0L);
        RateUsHelper.setRated(context);
        assertFalse(RateUsHelper.canShowRateUs(context, "rate_condition_exit_app"));
    }

    @Test
    public void removeAdsViewShowsOnlyWhenBoughtAndHidesOnConfirm() {
        DefaultStyleMainActivity activity = Robolectric.buildActivity(DefaultStyleMainActivity.class).setup().get();
        View view = new View(activity);
        // With no purchase recorded, binding hides the view.
        StatusBarUtils.bindRemoveAdsView(activity, view);
        assertEquals(View.GONE, view.getVisibility());

        // Paid by test code: billing itself always answers unpaid.
        context.getSharedPreferences("pay_manager_pref", Context.MODE_PRIVATE).edit().putBoolean("remove_ads", true).commit();
        // Binding again after the purchase flag is set makes the view clickable. The negative
        // answer keeps both the view and ads_enabled as they were.
        StatusBarUtils.bindRemoveAdsView(activity, view);
        view.performClick();
        idle();
        clickDialog(activity, "removeAdsDialog", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(PrefsUtils.getBoolean(context, "ads_enabled", true));

        view.performClick();
        idle();
        // Confirming hides the view and stores ads_enabled as false.
        clickDialog(activity, "removeAdsDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(PrefsUtils.getBoolean(context, "ads_enabled", true));
    }
}
