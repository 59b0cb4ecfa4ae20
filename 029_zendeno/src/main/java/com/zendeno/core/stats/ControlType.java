package com.zendeno.core.stats;

/**
 * What a probe tracker tracks.
 */
public enum ControlType {
    CONTROL_OBJECTS
}
