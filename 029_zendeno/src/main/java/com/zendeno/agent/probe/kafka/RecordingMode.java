/*
 * Maps the configuration strings "recording" and "always" to modes; fromString matches
 * case-sensitively and returns the given default for unknown or null names. toString gives a
 * display name, so store getValue.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.EnumNames;

public enum RecordingMode {
    PROBE_RECORDING("recording"),
    ALWAYS("always");
    private final String value;

    public static RecordingMode fromString(String name, RecordingMode defaultValue) {
        for (RecordingMode mode : values()) {
            if (mode.value.equals(name)) {
                return mode;
            }
        }
        return defaultValue;
    }

    RecordingMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return EnumNames.getDisplayName(this);
    }
}
