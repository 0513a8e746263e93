/*
 * Start screen of the user center: BaseFragment is given the start layout, and onViewCreated adds
 * nothing beyond the base call.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import app.navigation.LayoutIds;

import com.draveto.module.smartapp.base.BaseFragment;

public class UserCenterStartFragment extends BaseFragment {



    public UserCenterStartFragment() {
        super(LayoutIds.fragment_user_center_start);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
