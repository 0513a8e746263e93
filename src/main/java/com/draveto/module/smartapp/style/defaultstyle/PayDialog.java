/*
 * Full-screen dialog that asks the user to pay for VIP access at a position and reports the
 * outcome through ResultListener. Texts come from remote config, then from a bundled JSON asset,
 * then from string resources; each JSON source counts only when it has an entry for the current
 * position that contains a pay_dialog object. A successful payment dismisses the dialog and
 * reports true, cancel dismisses and reports false, and a failed payment leaves the dialog open.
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
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import lib.smart.app.style.defaults.common.pay.contract.PayContract;
import app.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayDialog extends DialogFragment {
    /**
     * Must be set with setResultListener before the view is created; a dialog shown without a
     * listener closes itself at once.
     */
    public ResultListener resultListener = null;

    /**
     * Used both to match an entry in position_list and as the input of the pay launch; change it
     * with setPosition before showing the dialog.
     */
    public String position = "reward_default";
    public final AdHelper adHelper = AdManager.createHelper();

    /**
     * Registered during field initialization, as the Activity Result API requires; registering
     * after the fragment is created throws.
     */
    public final ActivityResultLauncher<String> payLauncher = registerForActivityResult(new PayContract(), this::onPayResult);

    public PayDialog() {
        super(LayoutIds.dialog_pay);
    }

    /**
     * Only a true result acts; false keeps the dialog up so the user can retry or cancel.
     */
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

    private void onCancelClicked(View view) {
        dismiss();
        if (resultListener != null) {
            resultListener.onResult(false);
        }
    }

    /**
     * Allowing state loss lets the result callbacks close the dialog even after the host has saved
     * its state, where a plain dismiss would throw.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Releases the helper attached in onViewCreated, so each attach is paired with a release
        // on the same view lifecycle.
        adHelper.release();
        super.onDestroyView();
    }

    /**
     * Matching the parent size and clearing the window background leaves the drawing to the layout
     * instead of the default dialog frame.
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

        // An empty price is passed, so any @price in the configured texts is replaced with
        // nothing, e.g. "Unlock @price" becomes "Unlock ".
        DialogText dialogText = resolveText(requireContext(), "");

        TextView titleView = view.findViewById(ResourceIds.title);
        titleView.setText(dialogText.title);

        TextView messageView = view.findViewById(ResourceIds.message);
        messageView.setText(dialogText.message);

        Button payButton = view.findViewById(ResourceIds.button_confirm);
        payButton.setText(dialogText.payText);

        Button cancelButton = view.findViewById(ResourceIds.button_cancel);
        cancelButton.setText(dialogText.cancelText);

        if (!TextUtils.isEmpty(dialogText.warning)) {
            TextView warningView = view.findViewById(ResourceIds.warning);
            warningView.setText(dialogText.warning);
            warningView.setVisibility(View.VISIBLE);
        }

        view.findViewById(payButton.getId()).setOnClickListener(v -> onPayClicked(v));
        view.findViewById(cancelButton.getId()).setOnClickListener(v -> onCancelClicked(v));
    }

    // Dialog Text
    public static class DialogText {
        public String title;
        public String message;
        public String warning;
        public String cancelText;
        public String payText;
    }

    /**
     * Builds the last-resort texts from string resources and the platform cancel label, with an
     * empty warning so no warning row shows; this path never returns null.
     */
    public final DialogText defaultText(Context context, String price) {
        DialogText dialogText = new DialogText();
        dialogText.title = context.getString(StringIds.pay_title);
        dialogText.message = context.getString(StringIds.pay_message);
        dialogText.warning = "";

        dialogText.cancelText = context.getString(android.R.string.cancel);
        dialogText.payText = context.getString(StringIds.pay_button);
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
     * Returns null for empty text, a missing position_list, no matching entry, or a matching entry
     * without pay_dialog. Only the first entry whose position matches is used, so a later
     * duplicate never counts. Any JSON error, such as a missing button_pay key or an entry with no
     * position, is logged and also gives null. E.g. with position "reward_default" and entries for
     * "a" then "reward_default", the second entry is used.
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
                        if (dialogObject.has("pay_dialog")) {
                            JSONObject payObject = dialogObject.getJSONObject("pay_dialog");
                            DialogText dialogText = new DialogText();
                            dialogText.title = payObject.getString("title").replace("@price", price);
                            dialogText.message = payObject.getString("message").replace("@price", price);
                            dialogText.cancelText = payObject.getString("button_cancel").replace("@price", price);
                            dialogText.payText = payObject.getString("button_pay").replace("@price", price);
                            // The warning is optional and copied without @price substitution; when
                            // it is absent it stays null, which the isEmpty check in onViewCreated
                            // treats as no warning.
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
            Log.e("PayDialog", "parseDialogText failed", e);
            return null;
        }
    }

    /**
     * The first source that yields text wins, so a config entry for this position overrides the
     * asset even when the asset also has one.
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

    public void setPosition(String position) {
        this.position = position;
    }

    public interface ResultListener {
        // result: 是否展示使用VIP功能
        void onResult(boolean result);
    }
}
