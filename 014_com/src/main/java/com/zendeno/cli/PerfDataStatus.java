/*
 * Status of the per-user performance-data directory, each constant paired with its serialized
 * string; fromValue maps strings back and yields UNKNOWN for any unmatched value, including null.
 */
package com.zendeno.cli;

public enum PerfDataStatus {
    PARENT_NO_DIRECTORY("parentNoDirectory"),
    NO_DIRECTORY("noDirectory"),
    NOT_ACCESSIBLE("notAccessible"),
    OK("ok"),
    UNKNOWN("unknown");

    private final String value;

    private PerfDataStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static PerfDataStatus fromValue(String value) {
        for(PerfDataStatus status: values()) {
            if(status.value.equals(value)) {
                return status;
            }
        }
        return PerfDataStatus.UNKNOWN;
    }
}
