package com.draveto.module.smartapp.style.defaultstyle;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import base.kit.common.feature.rating.RateUsHelper;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.base.BaseDialogFragment;

import app.navigation.Navigator;

/**
 * Asks for a rating. Going to rate opens the market and is remembered, so RateUsHelper never
 * asks again; "later" only closes the dialog.
 */
public class RateUsDialog extends BaseDialogFragment {
    private void onRateClicked() {
        RateUsHelper.setRated(requireContext());
        Navigator.gotoMarket(requireActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_button, (dialog, which) -> onRateClicked())
                .setNegativeButton(R.string.rate_us_later, null)
                .create();
    }
}
