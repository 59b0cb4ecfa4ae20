/*
 * Maps numeric VM state ids 1, 2 and 3 to LIVE, DEAD and UNKNOWN.
 */
package com.zendeno.core.comm;

public enum Status {
    LIVE(1),
    DEAD(2),
    UNKNOWN(3);

    private int id;

    /**
     * Searches values() in order; an id with no match throws AssertionError rather than returning
     * null.
     */
    public static Status fromId(int id) {
        Status[] allowedValues = values();
        for (final Status allowedValue : allowedValues) {
            if (allowedValue.getId() == id) {
                return allowedValue;
            }
        }
        throw new AssertionError("no VM state with id " + id + " found");
    }

    private Status(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
