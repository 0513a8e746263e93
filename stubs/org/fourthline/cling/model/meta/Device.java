package org.fourthline.cling.model.meta;

/**
 * Stand-in for Cling's Device (a UPnP device found on the network, or the phone's own media
 * server): only its details. The type parameters stand for Cling's identity, device and service
 * types.
 */
public class Device<DI, D, S> {
    private final DeviceDetails details;

    public Device(DeviceDetails details) {
        this.details = details;
    }

    public DeviceDetails getDetails() {
        return details;
    }
}
