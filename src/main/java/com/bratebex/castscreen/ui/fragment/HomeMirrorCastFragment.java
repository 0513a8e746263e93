/*
 * Runs the screen-mirroring page. After a rewarded ad, the start button hands off to
 * MirrorCastHelper, and a help entry opens a web page. onViewCreated registers for Wi-Fi name
 * events, shows a banner and preloads the same reward ad unit the start button later shows, and
 * onDestroyView unregisters the events.
 */
package com.bratebex.castscreen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draveto.module.smartapp.app.QXFragment;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.base.WebPageFragment;
import com.bratebex.castscreen.R;

import lib.tools.common.util.LogUtils;
import lib.tools.common.util.EventBusUtils;
import app.navigation.StatusBarUtils;
import app.cast.CastUtils;
import app.cast.RewardAdCallback;
import shared.cast.app.databinding.MirrorCastBinding;
import shared.cast.app.mirror.MirrorCastHelper;

public class HomeMirrorCastFragment extends QXFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView and used by onStart, onViewCreated and setWifiInfo, all of which
     * run after it.
     */
    public MirrorCastBinding mBinding;

    public HomeMirrorCastFragment() {
        super(0);
    }

    public static HomeMirrorCastFragment newInstance() {
        return new HomeMirrorCastFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = MirrorCastBinding.inflate(getLayoutInflater());
        bindClickListeners();
        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so setWifiInfo stops receiving events once
        // the view is gone.
        EventBusUtils.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarUtils.fitStatusBar(getActivity(), mBinding.header.headerContainer);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventBusUtils.register(this);

        getAdManager().showBanner("ad_banner_mirror", mBinding.bannerContainer);

        // Loads ahead the same "ad_reward_miracast" unit that the start button passes to
        // showRewardAd.
        getAdManager().preloadRewardAd("ad_reward_miracast");
    }

    public final void bindClickListeners() {
        mBinding.startMirrorButton.setOnClickListener(this);
        mBinding.helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that follows the previous one too quickly, so mirroring or help is not
        // started twice.
        if (CastUtils.isFastClick()) {
            return;
        }

        int id = v.getId();

        if (id == R.id.ivBtnStartMirrorCast) {
            // 开启手机镜像投屏
            CastUtils.showRewardAd(this, "ad_reward_miracast", new RewardAdCallback<String>() {

                @Override
                public void onNotice(String action) {
                    // Only reports that the ad is being shown. Mirroring starts from onResult.
                    CastUtils.reportEvent(HomeMirrorCastFragment.this, "um_event_miracast", "CAST_SHOW_REWARD_AD");
                }

                @Override
                public void onResult(String adUnitId)
                {
                    // The reward payload is passed to startCast, which does not use it.
                    startCast(adUnitId);
                }

                public void startCast(String adUnitId)
                {
                    // Unlike the media-cast buttons, no device selection is checked here. The
                    // success event is reported before MirrorCastHelper is asked to start.
                    CastUtils.reportEvent(HomeMirrorCastFragment.this, "um_event_miracast", "CAST_SUCCESS");
                    MirrorCastHelper.startMirrorCast(getContext());
                }
            });
        } else if (id == R.id.vgHelpCenter2) {
            // Opens the same help page as the other screens, with a source tag that marks this
            // page in the report.
            CastUtils.reportEvent(this, "um_event_click_help", "HRLP_CENTER_FROM_MIRROR");

            Intent intent = new Intent(getContext(), SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", WebPageFragment.class.getName());
            intent.putExtra("extra_url", "https://docs.example/help/touping_help.html");
            startActivity(intent);
        }
    }

    @EventBusUtils.Subscribe("TAG_WIFI_CHANGE_EVENT")
    public void setWifiInfo(String wifiName) {
        LogUtils.info("bus", "HomeMirrorCastFragment setWifiInfo()--wifiName:" + wifiName);
        mBinding.header.wifiName.setText(String.format("WIFI: %s", wifiName));
    }
}
