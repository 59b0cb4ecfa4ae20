/*
 * Status of the hsperfdata directory, stored in XML by its string value; toString gives that value
 * and fromValue maps it back, with any unrecognized or empty string becoming UNKNOWN.
 */
package com.zendeno.cli;

public enum PerfDataStatus {
    PARENT_NO_DIRECTORY("parentNoDirectory"),
    NO_DIRECTORY("noDirectory"),
    NOT_ACCESSIBLE("notAccessible"),
    OK("ok"),
    UNKNOWN("unknown");

    @Override
	public String toString() {
        return value;
    }

    public static PerfDataStatus fromValue(String str) {
        for (PerfDataStatus s : values()) {
            if (s.value.equals(str)) {
                return s;
            }
        }
        return UNKNOWN;
    }

    private final String value;

    private PerfDataStatus(String value) {
        this.value = value;
    }
}
