/*
 * Screen helpers for status-bar layout and the remove-ads entry point. fitStatusBar turns the
 * status bar transparent and pads a view down by the bar's height. bindRemoveAdsView shows or
 * hides a view based on isRemoveAdsAvailable, which is checked again on each click. A click opens
 * RemoveAdsDialog through showRemoveAdsDialog. The view is hidden once the dialog reports the
 * request as handled.
 */
package app.navigation;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.navigation.pay.PayManager;
import app.navigation.pay.VipStatusHelper;

import app.prefs.PrefsUtils;

import com.draveto.module.smartapp.style.defaultstyle.RemoveAdsDialog;

public class StatusBarUtils {

    /**
     * Receives the dialog's handled flag. In bindRemoveAdsView, true hides the bound view and
     * false leaves it visible.
     */
    public interface RemoveAdsCallback {
        void onResult(boolean handled);
    }

    /**
     * Lets the screen draw under a transparent status bar and pads the view by the bar's height,
     * so the view's content starts below the bar.
     */
    public static void fitStatusBar(Activity activity, View view) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // getIdentifier returns 0 when the system has no such dimen, so height falls back to 0 px
        // instead of throwing.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        // Top padding is replaced, not added to, so a second call leaves the same padding. For
        // example, a 24 px bar gives top padding 24 however many times this runs.
        view.setPadding(view.getPaddingLeft(), height, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void bindRemoveAdsView(FragmentActivity activity, View view) {
        if (!isRemoveAdsAvailable(activity)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(v -> {
            // Availability may have changed since the view was bound
            if (!isRemoveAdsAvailable(activity)) {
                view.setVisibility(View.GONE);
                return;
            }
            showRemoveAdsDialog(activity, handled -> {
                if (handled) {
                    view.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * The result listener checks for a null callback first, so callers may pass null when they
     * don't need the result.
     */
    public static void showRemoveAdsDialog(FragmentActivity activity, RemoveAdsCallback callback) {
        RemoveAdsDialog dialog = new RemoveAdsDialog();
        dialog.setResultListener(handled -> {
            if (callback != null) {
                callback.onResult(handled);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "removeAdsDialog");
    }

    /**
     * All three checks must pass, left to right. The "ads_enabled" pref defaults to true when
     * unset, the user must not be VIP, and "remove_ads" must be purchased. Because of
     * short-circuiting, a PayManager is built only when the first two checks pass.
     */
    public static boolean isRemoveAdsAvailable(FragmentActivity activity) {
        return PrefsUtils.getBoolean(activity, "ads_enabled", true)
                && !VipStatusHelper.isVip(activity)
                && new PayManager(activity).isProductPurchased("remove_ads");
    }
}
