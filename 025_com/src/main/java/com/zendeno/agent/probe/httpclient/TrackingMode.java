/*
 * Chooses whether all HTTP client calls are tracked or a script decides, with each constant
 * carrying the label used in stored settings.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.EnumNames;

public enum TrackingMode {
    ALL("all"),
    SCRIPT("script");

    private final String label;

    TrackingMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return EnumNames.getDisplayName(this);
    }

    /**
     * Case-sensitive linear match on the label; a null or unknown label yields defaultValue.
     */
    public static TrackingMode fromLabel(String label, TrackingMode defaultValue) {
        for (TrackingMode trackingMode : values()) {
            if (trackingMode.label.equals(label)) {
                return trackingMode;
            }
        }
        return defaultValue;
    }
}
