package com.bratebex.castscreen.ui.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bratebex.castscreen.R;
import com.bratebex.castscreen.base.BaseActivity;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleSettingsFragment;

/**
 * The main screen's "more": the settings screen.
 */
public class MoreActivity extends BaseActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_fragment);
        // After recreation the FragmentManager restores the fragment by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new DefaultStyleSettingsFragment())
                    .commit();
        }
    }
}
