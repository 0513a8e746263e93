/*
 * An alert dialog whose two buttons each end in a call to report, which passes one boolean to the
 * optional listener. The confirm path writes the preference first and then reports, while cancel
 * only reports.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.base.BaseDialogFragment;

import app.prefs.PrefsUtils;

/**
 * Asks before turning the ads off. Confirming writes "ads_enabled" false and reports handled;
 * cancelling reports not handled.
 */
public class RemoveAdsDialog extends BaseDialogFragment {
    /**
     * Public, and also settable through setResultListener. Null means outcomes are dropped, which
     * report checks before each call.
     */
    public ResultListener resultListener = null;

    /**
     * A null-checked hand-off, so the dialog works even when nobody listens for the outcome.
     */
    private void report(boolean handled) {
        if (resultListener != null) {
            resultListener.onResult(handled);
        }
    }

    /**
     * The write comes before report(true), so a listener that reads ads_enabled already sees
     * false.
     */
    private void onConfirmed() {
        PrefsUtils.putBoolean(requireContext(), "ads_enabled", false);
        report(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.remove_ads_title)
                .setMessage(R.string.remove_ads_message)
                .setPositiveButton(R.string.remove_ads_confirm, (dialog, which) -> onConfirmed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> report(false))
                .create();
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public interface ResultListener {
        void onResult(boolean handled);
    }
}
