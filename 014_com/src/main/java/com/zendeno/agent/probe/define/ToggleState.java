package com.zendeno.agent.probe.define;

/**
 * UNCHANGED leaves the current setting as it is.
 */
public enum ToggleState {
    ENABLED,
    DISABLED,
    UNCHANGED;

    private ToggleState() {
    }
}
