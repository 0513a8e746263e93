/*
 * Launch screen that hides the title and action bar, initializes AdManager, stores the first-open
 * time, then starts the activity class named in AppConfig and finishes, so pressing back does not
 * return here.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import lib.module.core.app.config.AppConfig;
import lib.smart.app.ad.AdManager;
import app.navigation.LayoutIds;
import app.prefs.PrefsUtils;

public class DefaultStyleIndexActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence this call ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_index);

        AdManager.init();
        // Writes only when the key is absent, so the first launch's time is kept.
        if (!PrefsUtils.contains(this, "first_open_timestamp")) {
            PrefsUtils.putLong(this, "first_open_timestamp", System.currentTimeMillis());
        }
        startActivity(new Intent(this, AppConfig.getInstance().mainActivityClass));
        finish();
    }
}
