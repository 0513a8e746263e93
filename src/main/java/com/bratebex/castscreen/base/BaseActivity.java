package com.bratebex.castscreen.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.draveto.module.smartapp.app.QXActivity;

public class BaseActivity extends QXActivity {

    public boolean released;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onRelease() {
    }

    /**
     * Final, so subclasses put cleanup in onRelease and cannot bypass the released guard.
     */
    public final void release() {
        if (released) {
            return;
        }

        released = true;
        onRelease();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Releasing here frees resources as soon as a finishing activity stops; the flag then
        // turns the later onDestroy call into a no-op.
        if (isFinishing()) {
            release();
        }
        super.onStop();
    }
}
