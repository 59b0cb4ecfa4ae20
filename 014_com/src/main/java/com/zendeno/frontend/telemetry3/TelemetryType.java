package com.zendeno.frontend.telemetry3;

/**
 * Kinds of telemetry line the tree can add, each with its menu label.
 */
public enum TelemetryType {
    MBEAN("MBean Telemetry"),
    SCRIPT("Script Telemetry");

    private String label;

    TelemetryType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
