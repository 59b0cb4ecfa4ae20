/*
 * Metric units, each with a numeric code and the label that toString prints; fromCode maps a
 * stored code back to its unit.
 */
package com.zendeno.agent.probe.structures;

public enum MetricUnit {
    MICRO_SECONDS(1, "\u00b5s"),
    BYTES(2, "bytes"),
    EVENTS(3, "evt"),
    TOKENS(4, "tokens");

    public static final MetricUnit[] UNITS = values();

    private final int code;
    private final String label;

    MetricUnit(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public static MetricUnit fromCode(int code) {
        for (MetricUnit unit : UNITS) {
            if (unit.code == code) {
                return unit;
            }
        }
        // Unknown codes, such as 0, fall back to EVENTS instead of failing.
        return EVENTS;
    }

    @Override
    public String toString() {
        return label;
    }
}
