/*
 * Adds no members; the default style's dialog base reuses BaseDialogFragment unchanged.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import com.draveto.module.smartapp.base.BaseDialogFragment;

public class DefaultStyleBaseDialogFragment extends BaseDialogFragment {
}
