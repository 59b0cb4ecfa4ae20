/*
 * Defines two fixed time modes on the Enum_ base class, each with a numeric id separate from its
 * ordinal and a display label. The constants are created first, then gathered into VALUES, and
 * then registered with Enum_ so valueOf can find them by name. fromId maps a stored id back to its
 * constant.
 */
package com.zendeno.core.comm.message;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class CpuTimeMode extends Enum_<CpuTimeMode> {
    public static final CpuTimeMode ELAPSED = new CpuTimeMode("ELAPSED", 0, 1, "Elapsed time");
    public static final CpuTimeMode ESTIMATED_CPU = new CpuTimeMode("ESTIMATED_CPU", 1, 2, "Estimated CPU time");

    private int id;
    private String label;

    private static final CpuTimeMode[] VALUES = {ELAPSED, ESTIMATED_CPU};

    static {
        // This block must stay below VALUES because static parts run in text order, and values()
        // would otherwise clone a null array.
        Enum_.setEnumConstants(CpuTimeMode.class, values());
    }

    public static final CpuTimeMode[] values() {
        return (CpuTimeMode[]) VALUES.clone();
    }

    public static CpuTimeMode valueOf(String name) {
        return (CpuTimeMode) Enum_.valueOf(CpuTimeMode.class, name);
    }

    private CpuTimeMode(String enum$name, int enum$ordinal, int id, String label) {
        super(enum$name, enum$ordinal);
        this.id = id;
        this.label = label;
    }

    /**
     * Scans a fresh copy of the constants. For example, fromId(2) returns ESTIMATED_CPU, and an
     * unknown id such as 0 throws AssertionError instead of returning null.
     */
    public static CpuTimeMode fromId(int id) {
        for (CpuTimeMode recordingMode : CpuTimeMode.values()) {
            if (recordingMode.getId() == id) return recordingMode;
        }

        throw new AssertionError("no time type with id " + id + " found");
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the label, so valueOf expects "ELAPSED", not "Elapsed time".
     */
    public String toString() {
        return label;
    }
}
