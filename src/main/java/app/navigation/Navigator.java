/*
 * Static entry points that open the app's screens. Most build an explicit Intent for
 * SmartFragmentActivity and put the class name of the fragment to host under
 * "extra_fragment_class_name". The web pages add "extra_url" from UrlConfig. A few helpers leave
 * that host: one opens the store listing and one shows a share chooser. Two status queries sit
 * alongside them. Each opener takes an Activity, starts the new screen from it, and returns
 * without waiting for a result.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.config.UrlConfig;
import app.navigation.pay.PayManager;

import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.base.WebPageFragment;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleAboutFragment;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleFeedbackFragment;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleOperationFragment;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleSettingsFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterStartFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.VipCenterFragment;
import com.bratebex.castscreen.R;
import com.bratebex.castscreen.ui.fragment.HomeMediaCastFragment;

public class Navigator {

    /**
     * Returns a new settings fragment instance on each call, for the caller to attach.
     */
    public static Fragment createSettingsFragment() {
        return new DefaultStyleSettingsFragment.SettingsFragment();
    }

    /**
     * Each opener below follows one pattern. The fragment's fully qualified class name travels as
     * a string extra, so the host activity receives a name, not an instance.
     */
    public static void openAbout(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", DefaultStyleAboutFragment.class.getName());
        activity.startActivity(intent);
    }

    public static void openFeedback(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", DefaultStyleFeedbackFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * Opens this app's own listing through the "market" URI scheme, built from the running package
     * name.
     */
    public static void gotoMarket(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the store open as its own task instead of stacking on this app's back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("DefaultStylePageUtils", "gotoMarket failed", e);
        }
    }

    public static void openOperation(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", DefaultStyleOperationFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * Web pages pass their URL in "extra_url", built from the application context.
     */
    public static void openAgreement(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", WebPageFragment.class.getName());
        intent.putExtra("extra_url", UrlConfig.agreementUrl(activity.getApplicationContext()));
        activity.startActivity(intent);
    }

    /**
     * Same web-page route as openAgreement, with the privacy-policy URL in place of the agreement
     * URL.
     */
    public static void openPrivacyPolicy(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", WebPageFragment.class.getName());
        intent.putExtra("extra_url", UrlConfig.privacyPolicyUrl(activity.getApplicationContext()));
        activity.startActivity(intent);
    }

    public static void openUserCenter(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", UserCenterStartFragment.class.getName());
        activity.startActivity(intent);
    }

    public static void openVipCenter(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", VipCenterFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * A third web-page route, built the same way and fed the help URL from UrlConfig.
     */
    public static void openHelpPage(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", WebPageFragment.class.getName());
        intent.putExtra("extra_url", UrlConfig.helpUrl(activity.getApplicationContext()));
        activity.startActivity(intent);
    }

    public static void openMediaCast(Activity activity) {
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", HomeMediaCastFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * Offers the app's share text to the apps that can send text.
     */
    public static void share(Activity activity) {
        // A plain-text send intent, so only apps that accept text/plain are offered as targets.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.cast_share_text));
        // Wrapping the intent in createChooser shows the picker on every share, titled from a
        // string resource, even when the user once chose a default app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.cast_share_title)));
    }

    /**
     * Builds a fresh PayManager on each call and returns its VIP-active answer. Nothing is cached
     * here.
     */
    public static boolean isVipPurchased(Context context) {
        return new PayManager(context).isVipActive();
    }

    /**
     * Returns true for every context; the argument is never read.
     */
    public static boolean isAdsFeatureEnabled(Context context) {
        return true;
    }
}
