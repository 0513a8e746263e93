package com.draveto.module.smartapp.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.app.QXActivity;

/**
 * Hosts the fragment whose class name the intent carries in "extra_fragment_class_name", with the
 * intent's extras as the fragment's arguments.
 */
public class SmartFragmentActivity extends QXActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_fragment);
        // After recreation the FragmentManager restores the fragment by itself.
        if (savedInstanceState == null) {
            String className = getIntent().getStringExtra("extra_fragment_class_name");
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), className);
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
