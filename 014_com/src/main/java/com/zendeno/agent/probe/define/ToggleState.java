package com.zendeno.agent.probe.define;

/**
 * UNCHANGED leaves the current setting as it is. DEFAULT is the probe's own setting, FULL records
 * the probe in full (no telemetry or snapshot data of its own).
 */
public enum ToggleState {
    ENABLED,
    DISABLED,
    UNCHANGED,
    DEFAULT,
    FULL;

    private ToggleState() {
    }
}
