/*
 * Adds no members; the default style's fragment base reuses BaseFragment unchanged.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import com.draveto.module.smartapp.base.BaseFragment;

public class DefaultStyleBaseFragment extends BaseFragment {
}
