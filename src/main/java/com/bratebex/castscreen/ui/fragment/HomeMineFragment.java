/*
 * Shows the "mine" page, a list of entries where a tap on each leads to another screen: media
 * cast, privacy policy, a help web page, share, or the user agreement. Listeners are bound in
 * onCreateView before the banner ad is placed in onViewCreated, and a fast-click guard drops
 * repeated taps.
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

import app.navigation.Navigator;
import app.cast.CastUtils;
import shared.cast.app.databinding.MineBinding;

public class HomeMineFragment extends QXFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView, so bindClickListeners and onViewCreated must run after it.
     */
    public MineBinding mBinding;

    public HomeMineFragment() {
        super(0);
    }

    public static HomeMineFragment newInstance() {
        return new HomeMineFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = MineBinding.inflate(getLayoutInflater());
        bindClickListeners();
        return mBinding.getRoot();
    }

    public final void bindClickListeners() {
        mBinding.helpItem.setOnClickListener(this);
        mBinding.privacyItem.setOnClickListener(this);
        mBinding.shareItem.setOnClickListener(this);
        mBinding.agreementItem.setOnClickListener(this);
        mBinding.mediaCastItem.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getAdManager().showBanner("ad_banner_mirror", mBinding.bannerContainer);
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that follows the previous one too quickly, so one entry cannot open twice.
        if (CastUtils.isFastClick()) {
            return;
        }

        int id = v.getId();

        // Dispatches on the view id. An id that matches no branch does nothing.
        if (id == R.id.vgNavigateMediaCast) {
            Navigator.openMediaCast(getActivity());
        } else if (id == R.id.vgNavigatePrivacyStatement) {
            Navigator.openPrivacyPolicy(getActivity());
        } else if (id == R.id.vgHelpCenter2) {
            CastUtils.reportEvent(this, "um_event_click_help", "HRLP_CENTER_FROM_MINE");
            // Opens the help page by hosting WebPageFragment inside SmartFragmentActivity, naming
            // the fragment class and the URL in extras.
            Intent intent = new Intent(getContext(), SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", WebPageFragment.class.getName());
            intent.putExtra("extra_url", "https://docs.example/help/touping_help.html");
            startActivity(intent);
        } else if (id == R.id.vgShare) {
            Navigator.share(getActivity());
        } else if (id == R.id.vgUserAgreement) {
            Navigator.openAgreement(getActivity());
        }
    }
}
