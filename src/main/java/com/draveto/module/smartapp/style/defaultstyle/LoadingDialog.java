package com.draveto.module.smartapp.style.defaultstyle;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.base.BaseDialogFragment;

/**
 * A spinner shown while a request runs; the caller dismisses it. The user cannot cancel it.
 */
public class LoadingDialog extends BaseDialogFragment {
    public LoadingDialog() {
        super(R.layout.dialog_loading);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }
}
