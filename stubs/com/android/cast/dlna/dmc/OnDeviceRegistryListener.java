package com.android.cast.dlna.dmc;

import org.fourthline.cling.model.meta.Device;

/**
 * Stand-in for the DLNA casting library's device listener: renderers found and lost.
 */
public interface OnDeviceRegistryListener {
    void onDeviceAdded(Device<?, ?, ?> device);

    void onDeviceRemoved(Device<?, ?, ?> device);
}
