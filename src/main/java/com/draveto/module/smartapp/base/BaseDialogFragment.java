package com.draveto.module.smartapp.base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the framework's dialogs. Dismissing allows state loss, so a result that arrives after
 * the host saved its state does not throw.
 */
public class BaseDialogFragment extends DialogFragment {
    public BaseDialogFragment() {
    }

    public BaseDialogFragment(int layout) {
        super(layout);
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
