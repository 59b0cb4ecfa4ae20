package com.zendeno.api.probe.injected.telemetry;

/**
 * The unit of a telemetry value.
 */
public enum TelemetryUnit {
    PLAIN,
    PERCENT,
    BYTES,
    PER_SECOND,
    MICROSECONDS,
    MILLISECONDS
}
