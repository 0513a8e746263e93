package com.draveto.module.smartapp.style.defaultstyle;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.base.BaseDialogFragment;

import lib.smart.app.ad.AdHelper;
import lib.smart.app.ad.AdManager;

/**
 * Offers a rewarded ad to unlock a feature. The listener gets true once the reward is earned and
 * false after cancel; an ad that fails to load or is closed early keeps the dialog open.
 */
public class UnlockDialog extends BaseDialogFragment {
    public ResultListener resultListener = null;
    public String position = "reward_default";
    public final AdHelper adHelper = AdManager.createHelper();

    public UnlockDialog() {
        super(R.layout.dialog_unlock);
    }

    private void onRewardResult(boolean reward) {
        if (reward) {
            dismiss();
            resultListener.onResult(true);
        }
    }

    private void onWatchClicked(View view) {
        adHelper.loadRewardAd(position, loaded -> {
            if (loaded) {
                adHelper.showRewardAd(position, this::onRewardResult);
            }
        });
    }

    private void onCancelClicked(View view) {
        dismiss();
        resultListener.onResult(false);
    }

    @Override
    public void onDestroyView() {
        adHelper.release();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is not restored after recreation, so a recreated dialog closes itself.
        if (resultListener == null) {
            dismiss();
            return;
        }
        adHelper.attach(this);
        view.findViewById(R.id.button_reward).setOnClickListener(this::onWatchClicked);
        view.findViewById(R.id.button_cancel).setOnClickListener(this::onCancelClicked);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public interface ResultListener {
        void onResult(boolean result);
    }
}
