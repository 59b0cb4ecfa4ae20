/*
 * Closed set of telemetry units: the private constructor allows only the constants below, so units
 * can be compared by identity, and toString gives each one's readable label.
 */
package com.zendeno.agent.probe.structures;

public class TelemetryType {
    public static final TelemetryType PLAIN = new TelemetryType("plain");
    public static final TelemetryType PER_SECOND = new TelemetryType("per second");
    public static final TelemetryType PERCENT = new TelemetryType("percent");
    public static final TelemetryType BYTES = new TelemetryType("bytes");
    public static final TelemetryType NANOSECONDS = new TelemetryType("nanoseconds");
    public static final TelemetryType MICROSECONDS = new TelemetryType("microseconds");
    public static final TelemetryType MILLISECONDS = new TelemetryType("milliseconds");

    private String label;

    private TelemetryType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
