package com.bratebex.castscreen.ui.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleSettingsFragment;

/**
 * The main screen's "more": the settings screen, hosted as SmartFragmentActivity hosts a page.
 */
public class MoreActivity extends SmartFragmentActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getIntent().putExtra("extra_fragment_class_name", DefaultStyleSettingsFragment.class.getName());
        super.onCreate(savedInstanceState);
    }
}
