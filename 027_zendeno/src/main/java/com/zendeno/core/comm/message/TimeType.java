/*
 * Enum-style pair of time measures, ELAPSED and ESTIMATED_CPU, each with a numeric id and a
 * display label; fromId maps an id back to its constant.
 */
package com.zendeno.core.comm.message;

public final class TimeType extends net.sf.retrotranslator.runtime.java.lang.Enum_<TimeType> {

    public static TimeType fromId(int id) {
        // Linear search over a copy from values(). An id with no match, such as 3, raises
        // AssertionError instead of returning null.
        for (TimeType timeType : values()) {
            if (timeType.getId() == id) {
                return timeType;
            }
        }
        throw new AssertionError("no time type with id " + id + " found");
    }

    public static final TimeType ELAPSED = new TimeType("ELAPSED", 0, 1, "Elapsed time");
    public static final TimeType ESTIMATED_CPU = new TimeType("ESTIMATED_CPU", 1, 2, "Estimated CPU time");

    private int id;
    private String label;

    private static final TimeType[] TIME_TYPES = {ELAPSED, ESTIMATED_CPU};

    static {
        // This block stays below TIME_TYPES so that values() can clone a filled array when it
        // runs.
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(TimeType.class, values());
    }

    public static TimeType[] values() {
        return TIME_TYPES.clone();
    }

    public static TimeType valueOf(String s) {
        return (TimeType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(TimeType.class, s);
    }

    private TimeType(String s, int i, int id, String label) {
        super(s, i);
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the label, for example Elapsed time, not the constant name.
     */
    public String toString() {
        return label;
    }
}
