/*
 * Gates a feature position behind payment or an ad unlock before running a caller's action, and
 * offers a rating prompt. showPayOrUnlockDialog first checks VIP status, an ads flag and the
 * per-position paid flag that isPaidInPrefs reads. If any check clears the user, the callback runs
 * at once. Otherwise PayManager and getAd() pick one of three dialogs, and that dialog's result
 * listener runs the callback.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.content.Context;

import base.kit.common.feature.rating.RateUsHelper;
import app.navigation.pay.PayManager;
import app.navigation.pay.VipStatusHelper;
import app.prefs.PrefsUtils;

import com.draveto.module.smartapp.base.BaseActivity;

public class DefaultStyleBaseActivity extends BaseActivity {
    /**
     * Reads a flag stored under the position string in the "pay_manager_pref" file; a missing key
     * counts as unpaid.
     */
    public boolean isPaidInPrefs(Context context, String position) {
        return context.getApplicationContext()
                .getSharedPreferences("pay_manager_pref", Context.MODE_PRIVATE)
                .getBoolean(position, false);
    }

    /**
     * Runs the callback directly when the feature is already available; otherwise shows
     * a pay, pay-or-reward or unlock dialog and runs the callback once it succeeds.
     */
    public void showPayOrUnlockDialog(String position, final ActionCallback callback) {
        // Gating happens only when all three hold: not VIP, ads enabled (a missing "ads_enabled"
        // pref counts as true) and not already paid for this position.
        if (!VipStatusHelper.isVip(this)
                && PrefsUtils.getBoolean(this, "ads_enabled", true)
                && !isPaidInPrefs(this, position)) {
            PayManager payManager = new PayManager(getApplicationContext());
            if (payManager.needsPay(position)) {
                // If payment is needed and an ad can unlock the position, a pay-or-reward dialog
                // is shown; if only payment is possible, a plain pay dialog is shown.
                if (getAd().isAdUnlockable(position)) {
                    PayOrRewardDialog dialog = new PayOrRewardDialog();
                    dialog.setPosition(position);
                    // The callback runs only on a true result, and a null callback is tolerated.
                    dialog.setResultListener(result -> {
                        if (result && callback != null) {
                            callback.onAction();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "payOrRewardDialog");
                } else {
                    PayDialog dialog = new PayDialog();
                    dialog.setPosition(position);
                    dialog.setResultListener(result -> {
                        if (result && callback != null) {
                            callback.onAction();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "payDialog");
                }
            } else {
                // When no payment is needed, an unlock dialog is shown only if an ad can unlock
                // the position; otherwise the callback runs at once.
                if (getAd().isAdUnlockable(position)) {
                    UnlockDialog dialog = new UnlockDialog();
                    dialog.setPosition(position);
                    dialog.setResultListener(result -> {
                        if (result && callback != null) {
                            callback.onAction();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "unlockDialog");
                } else {
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onAction();
            }
        }
    }

    /**
     * 尝试显示评分对话框
     *
     * @param position 位置
     * @return 如果已经显示了对话框，即返回true；若未显示，则返回false
     */
    public boolean showRateUsDialog(String position) {
        if (RateUsHelper.canShowRateUs(this, position)) {
            RateUsDialog rateUsDialog = new RateUsDialog();
            rateUsDialog.show(getSupportFragmentManager(), "rateUsDialog");
            return true;
        }

        return false;
    }
}
