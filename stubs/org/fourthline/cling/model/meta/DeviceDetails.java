package org.fourthline.cling.model.meta;

/**
 * Stand-in for Cling's DeviceDetails: the name a renderer announces.
 */
public class DeviceDetails {
    private final String friendlyName;

    public DeviceDetails(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
