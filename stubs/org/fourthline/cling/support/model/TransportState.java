package org.fourthline.cling.support.model;

/**
 * Stand-in for Cling's AVTransport TransportState: the states a renderer reports.
 */
public enum TransportState {
    STOPPED("STOPPED"),
    PLAYING("PLAYING");

    private final String value;

    TransportState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
