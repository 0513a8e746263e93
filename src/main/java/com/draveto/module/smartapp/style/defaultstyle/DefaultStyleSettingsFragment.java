/*
 * Settings screen in two layers: the outer fragment supplies the layout, a container and a banner
 * ad slot, and the nested SettingsFragment fills the container from the settings XML. Each
 * preference is looked up by key and then either gets a click handler or is removed, depending on
 * a runtime check. Every click handler returns true to mark the click as handled, and most of them
 * route to a Navigator screen.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import lib.smart.app.style.info.AppInfo;
import app.navigation.LayoutIds;
import app.navigation.Navigator;
import app.navigation.ResourceIds;
import app.navigation.StatusBarUtils;
import app.navigation.StringIds;
import app.navigation.XmlIds;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.base.SmartFragmentActivity;

public class DefaultStyleSettingsFragment extends BaseFragment {
    public DefaultStyleSettingsFragment() {
        super(LayoutIds.fragment_settings);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the nested fragment itself, so
        // adding it only on a fresh start keeps a new instance from replacing the restored one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(ResourceIds.settings_container, new SettingsFragment())
                    .commit();
        }

        // Unlike the child fragment, the banner is requested on every view creation, including
        // after recreation.
        getAd().loadBanner(view.findViewById(ResourceIds.ad_container));
    }

    /**
     * Static nested so the fragment manager can recreate it with its no-argument constructor.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private boolean onUserCenterClicked(Preference preference) {
            Navigator.openUserCenter(requireActivity());
            return true;
        }

        private boolean onVipCenterClicked(Preference preference) {
            Navigator.openVipCenter(requireActivity());
            return true;
        }

        /**
         * Opens SmartFragmentActivity and passes the fully qualified class name of
         * PrivcySettingsFragment in the extra_fragment_class_name extra.
         */
        private boolean onPrivacyClicked(Preference preference) {
            Intent i = new Intent(requireActivity(), SmartFragmentActivity.class);
            i.putExtra("extra_fragment_class_name", PrivcySettingsFragment.class.getName());
            startActivity(i);
            return true;
        }

        private boolean onFeedbackClicked(Preference preference) {
            Navigator.openFeedback(requireActivity());
            return true;
        }

        private boolean onRateUsClicked(Preference preference) {
            Navigator.gotoMarket(requireActivity());
            return true;
        }

        private boolean onAboutClicked(Preference preference) {
            Navigator.openAbout(requireActivity());
            return true;
        }

        /**
         * Removal is one-way: a hidden value of false leaves the preference in place and never
         * adds it back.
         */
        private void hidePreference(Preference preference, boolean hidden) {
            if (hidden) {
                getPreferenceScreen().removePreference(preference);
            }
        }

        private boolean onRemoveAdsClicked(Preference removeAdsPreference, Preference clicked) {
            // removeAdsPreference is the one captured at setup, and it is removed when the dialog
            // reports hidden.
            StatusBarUtils.showRemoveAdsDialog(requireActivity(), hidden -> hidePreference(removeAdsPreference, hidden));
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // findPreference returns null for a key that is missing from the XML, so each lookup
            // below is null-checked and a missing item is skipped.
            setPreferencesFromResource(XmlIds.settings, rootKey);
            Preference userCenterPreference = findPreference("user_center");
            if (userCenterPreference != null) {
                // The user center is kept only when isAdsFeatureEnabled returns true; otherwise it
                // is removed for this creation of the screen.
                if (Navigator.isAdsFeatureEnabled(requireContext())) {
                    userCenterPreference.setOnPreferenceClickListener(preference -> onUserCenterClicked(preference));
                } else {
                    getPreferenceScreen().removePreference(userCenterPreference);
                }
            }
            Preference vipCenterPreference = findPreference("vip_center");
            if (vipCenterPreference != null) {
                // The VIP center is kept only when isVipPurchased returns true.
                if (Navigator.isVipPurchased(requireContext())) {
                    vipCenterPreference.setOnPreferenceClickListener(preference -> onVipCenterClicked(preference));
                } else {
                    getPreferenceScreen().removePreference(vipCenterPreference);
                }
            }
            Preference privacyPreference = findPreference("privacy_settings");
            if (privacyPreference != null) {
                privacyPreference.setOnPreferenceClickListener(preference -> onPrivacyClicked(preference));
            }

            Preference feedbackPreference = findPreference("feedback");
            if (feedbackPreference != null) {
                feedbackPreference.setOnPreferenceClickListener(preference -> onFeedbackClicked(preference));
            }

            Preference rateUsPreference = findPreference("rate_us");
            if (rateUsPreference != null) {
                rateUsPreference.setOnPreferenceClickListener(preference -> onRateUsClicked(preference));
            }

            Preference aboutPreference = findPreference("about");
            if (aboutPreference != null) {
                // The version name is passed as the format argument of about_summary, so the
                // summary follows the installed version.
                aboutPreference.setSummary(getString(StringIds.about_summary, AppInfo.getVersionName(requireContext())));
                aboutPreference.setOnPreferenceClickListener(preference -> onAboutClicked(preference));
            }

            Preference removeAdsPreference = findPreference("remove_ads");
            if (removeAdsPreference != null) {
                // The availability check runs once at creation; if it changes later, the item
                // stays as it is until the preferences are built again.
                if (StatusBarUtils.isRemoveAdsAvailable(requireActivity())) {
                    removeAdsPreference.setOnPreferenceClickListener(preference -> onRemoveAdsClicked(removeAdsPreference, preference));
                } else {
                    getPreferenceScreen().removePreference(removeAdsPreference);
                }
            }
        }
    }
}
