/*
 * Full-screen dialog offering two ways to unlock VIP access at a position: pay through the
 * PayContract activity or watch a rewarded ad. Either success dismisses the dialog and reports
 * true to ResultListener; a failed payment or an unearned reward leaves it open. There is no
 * cancel button, so this class never reports false. Texts come from remote config, then a bundled
 * JSON asset, then string resources, and the JSON sources need a matching entry with a
 * pay_or_reward_dialog object.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import lib.smart.app.config.ConfigProvider;
import lib.smart.app.ad.AdHelper;
import lib.smart.app.ad.AdManager;
import app.navigation.ClickGuard;
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import lib.smart.app.style.defaults.common.pay.contract.PayContract;
import app.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayOrRewardDialog extends DialogFragment {
    /**
     * Required: onViewCreated closes the dialog at once if it is still null when the view is
     * built.
     */
    public ResultListener resultListener = null;

    public String position = "reward_default";
    public final AdHelper adHelper = AdManager.createHelper();

    /**
     * Registered during field initialization, as the Activity Result API requires.
     */
    public final ActivityResultLauncher<String> payLauncher = registerForActivityResult(new PayContract(), this::onPayResult);

    public PayOrRewardDialog() {
        super(LayoutIds.dialog_pay_or_reward);
    }

    private void onPayResult(Boolean paySuccess) {
        if (paySuccess) {
            dismiss();
            if (resultListener != null) {
                resultListener.onResult(true);
            }
        }
    }

    private void onPayClicked(View view) {
        payLauncher.launch(position);
    }

    /**
     * Only an earned reward closes the dialog; false leaves it open so the user can try again or
     * pay instead.
     */
    private void onRewardResult(boolean reward) {
        if (reward) {
            dismiss();
            if (resultListener != null) {
                resultListener.onResult(true);
            }
        }
    }

    /**
     * The loading view is hidden 500 ms after the load result either way; when the ad fails to
     * load, nothing else happens.
     */
    private void onRewardAdResult(View loadingContainer, boolean loaded) {
        if (loaded) {
            adHelper.showRewardAd(position, this::onRewardResult);
        }

        loadingContainer.postDelayed(() -> loadingContainer.setVisibility(View.GONE), 500L);
    }

    /**
     * ClickGuard drops rapid repeat taps, so one tap starts one load. The overlay is shown before
     * the load begins and is hidden in onRewardAdResult.
     */
    private void onRewardClicked(View loadingContainer, View view) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        loadingContainer.setVisibility(View.VISIBLE);
        adHelper.loadRewardAd(position, ready -> onRewardAdResult(loadingContainer, ready));
    }

    /**
     * Allows state loss, so pay and reward callbacks can close the dialog without throwing after
     * the host has saved its state.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        adHelper.release();
        super.onDestroyView();
    }

    /**
     * Matching the parent size and clearing the background let the layout cover the screen without
     * the default dialog frame.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (resultListener == null) {
            dismiss();
            return;
        }

        adHelper.attach(this);
        adHelper.showBanner("ad_banner_request_vip_permission", view.findViewById(ResourceIds.ad_container));

        // The price is empty, so @price placeholders in configured texts vanish, e.g. "Pay @price"
        // becomes "Pay ".
        DialogText dialogText = resolveText(requireContext(), "");

        TextView titleView = view.findViewById(ResourceIds.title);
        titleView.setText(dialogText.title);

        TextView messageView = view.findViewById(ResourceIds.message);
        messageView.setText(dialogText.message);

        Button payButton = view.findViewById(ResourceIds.button_pay);
        payButton.setText(dialogText.payText);

        Button rewardButton = view.findViewById(ResourceIds.button_reward);
        rewardButton.setText(dialogText.rewardText);

        if (!TextUtils.isEmpty(dialogText.warning)) {
            TextView warningView = view.findViewById(ResourceIds.warning);
            warningView.setText(dialogText.warning);
            warningView.setVisibility(View.VISIBLE);
        }

        view.findViewById(payButton.getId()).setOnClickListener(v -> onPayClicked(v));
        // Looked up once and captured by the reward listener, so every tap shows and hides the
        // same overlay.
        View loadingContainer = view.findViewById(ResourceIds.loading);
        view.findViewById(rewardButton.getId()).setOnClickListener(v -> onRewardClicked(loadingContainer, v));
    }

    // Dialog Text
    public static class DialogText {
        public String title;
        public String message;
        public String warning;
        public String rewardText;
        public String payText;
    }

    /**
     * Fallback texts from string resources with an empty warning; unlike the JSON path, this never
     * returns null.
     */
    public final DialogText defaultText(Context context, String price) {
        DialogText dialogText = new DialogText();
        dialogText.title = context.getString(StringIds.pay_or_reward_title);
        dialogText.message = context.getString(StringIds.pay_or_reward_message);
        dialogText.warning = "";

        dialogText.rewardText = context.getString(StringIds.pay_or_reward_reward_button);
        dialogText.payText = context.getString(StringIds.pay_or_reward_pay_button);
        return dialogText;
    }

    public final DialogText loadTextFromConfig(Context context, String price) {
        String text = ConfigProvider.getConfig(context, "request_vip_permission_config");
        return parseText(text, price);
    }

    public final DialogText loadTextFromAsset(Context context, String price) {
        if (FileUtils.assetExists(context, "request_vip_permission.json")) {
            String text = FileUtils.readAssetText(context, "request_vip_permission.json");
            return parseText(text, price);
        }
        return null;
    }

    /**
     * Builds text from the first position_list entry whose position equals the current one. If
     * that entry has no pay_or_reward_dialog, the result is null even when a later entry also
     * matches, so an entry with only pay_dialog serves PayDialog but not this dialog. Empty input,
     * a missing list or match, and any JSON error, such as a missing button_reward key, also give
     * null, and the error is logged.
     */
    public final DialogText parseText(String text, String price) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(text);
            if (object.has("position_list")) {
                JSONArray positionList = object.getJSONArray("position_list");
                for (int i = 0, n = positionList.length(); i < n; i++) {
                    JSONObject dialogObject = positionList.getJSONObject(i);
                    if (dialogObject.getString("position").equals(position)) {
                        if (dialogObject.has("pay_or_reward_dialog")) {
                            JSONObject payObject = dialogObject.getJSONObject("pay_or_reward_dialog");
                            DialogText dialogText = new DialogText();
                            dialogText.title = payObject.getString("title").replace("@price", price);
                            dialogText.message = payObject.getString("message").replace("@price", price);
                            dialogText.rewardText = payObject.getString("button_reward").replace("@price", price);
                            dialogText.payText = payObject.getString("button_pay").replace("@price", price);
                            // Optional and copied without @price substitution; when absent it
                            // stays null, which the visibility check treats as no warning.
                            if (payObject.has("warning")) {
                                dialogText.warning = payObject.getString("warning");
                            }
                            return dialogText;
                        }
                        return null;
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("PayOrRewardDialog", "parseDialogText failed", e);
            return null;
        }
    }

    /**
     * Config comes before the asset, which comes before resources; the first non-null result wins
     * even if a later source holds an entry for this position.
     */
    public final DialogText resolveText(Context context, String price) {
        DialogText dialogText = loadTextFromConfig(context, price);
        if (dialogText != null) {
            return dialogText;
        }
        dialogText = loadTextFromAsset(context, price);
        if (dialogText != null) {
            return dialogText;
        }
        return defaultText(context, price);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Call before showing the dialog: texts are resolved from the position in onViewCreated, and
     * the pay and reward actions read it at click time.
     */
    public void setPosition(String position) {
        this.position = position;
    }

    public interface ResultListener {
        // result: 是否展示使用VIP功能
        void onResult(boolean result);
    }
}
