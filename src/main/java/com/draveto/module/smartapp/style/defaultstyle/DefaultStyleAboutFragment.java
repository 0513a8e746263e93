/*
 * Fills the about screen, inflated from the fragment_about layout given to the BaseFragment
 * constructor, with app facts from AppInfo and publisher contact details from the AppConfig
 * singleton. All views are bound in onViewCreated and nothing is kept in fields, so the texts are
 * read again each time the view is recreated. A long press on the icon is the only interaction and
 * leads to the operation page through Navigator.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lib.module.core.app.config.AppConfig;
import lib.smart.app.style.info.AppInfo;
import app.navigation.LayoutIds;
import app.navigation.Navigator;
import app.navigation.ResourceIds;

import com.draveto.module.smartapp.base.BaseFragment;

public class DefaultStyleAboutFragment extends BaseFragment {
    public DefaultStyleAboutFragment() {
        super(LayoutIds.fragment_about);
    }

    /**
     * Returning true marks the long press as consumed, so no ordinary click is delivered after it.
     */
    private boolean onLogoLongClicked(View view) {
        Navigator.openOperation(requireActivity());
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView logoView = view.findViewById(ResourceIds.app_icon);
        logoView.setImageDrawable(AppInfo.getIcon(requireContext()));
        // A long press on the icon opens the operation page
        logoView.setOnLongClickListener(v -> onLogoLongClicked(v));

        TextView appNameView = view.findViewById(ResourceIds.app_name);
        appNameView.setText(AppInfo.getAppName(requireContext()));

        TextView versionView = view.findViewById(ResourceIds.version_name);
        versionView.setText(AppInfo.getVersionName(requireContext()));

        TextView appNameTextView = view.findViewById(ResourceIds.config_app_name);
        appNameTextView.setText(AppConfig.getInstance().appName);

        TextView emailTextView = view.findViewById(ResourceIds.email);
        emailTextView.setText(AppConfig.getInstance().email);

        TextView phoneTextView = view.findViewById(ResourceIds.phone);
        phoneTextView.setText(AppConfig.getInstance().phone);

        TextView publisherView = view.findViewById(ResourceIds.publisher);
        // Joins the two config values with a comma and a space, e.g. publisher "P" and region "R"
        // give "P, R"; String.format prints a null value as "null".
        publisherView.setText(String.format("%s, %s", AppConfig.getInstance().publisher, AppConfig.getInstance().publisherRegion));

        TextView addressView = view.findViewById(ResourceIds.address);
        addressView.setText(AppConfig.getInstance().address);
    }
}
