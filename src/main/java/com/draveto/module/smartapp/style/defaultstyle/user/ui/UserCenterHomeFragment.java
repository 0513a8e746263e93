/*
 * Decides which user-center screen to open each time this fragment starts, after refreshing the
 * pay state. It goes to the VIP screen when the helper reports VIP, else to the user screen when
 * logged in, else to the login screen. Because this runs in onStart, returning to this fragment
 * redirects again.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import androidx.navigation.Navigation;

import app.navigation.ResourceIds;
import app.navigation.pay.PayManager;
import app.navigation.pay.VipStatusHelper;

import com.draveto.module.smartapp.base.BaseFragment;

/**
 * 根据用户状态跳转到对应页面
 */
public class UserCenterHomeFragment extends BaseFragment {

    /**
     * Refreshed on every start before the login state is read.
     */
    public final PayManager payManager = new PayManager();

    @Override
    public void onStart() {
        super.onStart();

        payManager.refresh(requireContext());
        // The VIP check comes first, so a VIP user goes to the VIP screen whatever isLoggedIn
        // would return.
        if (VipStatusHelper.isVip(requireContext())) {
            Navigation.findNavController(requireActivity(),
                    ResourceIds.nav_host)
                    .navigate(ResourceIds.action_home_to_vip);

        } else {
            if (payManager.isLoggedIn()) {
                Navigation.findNavController(requireActivity(),
                        ResourceIds.nav_host)
                        .navigate(ResourceIds.action_home_to_user);
            } else {
                Navigation.findNavController(requireActivity(),
                        ResourceIds.nav_host)
                        .navigate(ResourceIds.action_home_to_login);
            }
        }
    }
}
