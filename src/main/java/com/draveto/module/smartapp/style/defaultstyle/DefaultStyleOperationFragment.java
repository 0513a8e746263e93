/*
 * Displays the package name, the AppConfig vendor and the version code, and offers one button that
 * passes the host activity to ActionHelper.run.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lib.smart.app.style.info.ActionHelper;
import lib.module.core.app.config.AppConfig;
import lib.smart.app.style.info.AppInfo;
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;

import com.draveto.module.smartapp.base.BaseFragment;

public class DefaultStyleOperationFragment extends BaseFragment {
    public DefaultStyleOperationFragment() {
        super(LayoutIds.fragment_operation);
    }

    private void onActionClicked(View view) {
        ActionHelper.run(requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView packageNameTextView = view.findViewById(ResourceIds.package_name);
        // The package name comes from the live context, not from a config value.
        packageNameTextView.setText(requireContext().getPackageName());

        TextView vendorTextView = view.findViewById(ResourceIds.vendor);
        vendorTextView.setText(AppConfig.getInstance().vendor);

        TextView versionCodeTextView = view.findViewById(ResourceIds.version_code);
        // setText given an int treats it as a string resource id, so the number is first converted
        // to text.
        versionCodeTextView.setText(String.valueOf(AppInfo.getVersionCode(requireContext())));

        view.findViewById(ResourceIds.button_action).setOnClickListener(v -> onActionClicked(v));
    }
}
