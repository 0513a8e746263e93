package com.draveto.module.smartapp.style.defaultstyle;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.bratebex.castscreen.R;

/**
 * Privacy settings. They are kept in "smart_pref", where the app reads them through PrefsUtils
 * (the "ads_enabled" switch).
 */
public class PrivcySettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName("smart_pref");
        setPreferencesFromResource(R.xml.privacy_settings, rootKey);
    }
}
