/*
 * Two method recording modes built on Enum_, each with a numeric id, a label and a dynamic flag.
 * The ids are 1 and 3, leaving 2 without a constant of its own, so fromId folds 2 into 1 before
 * searching.
 */
package com.zendeno.core.comm.message;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class RecordingMode extends Enum_<RecordingMode> {
    public static final RecordingMode DYNAMIC_INSTRUMENTATION = new RecordingMode("DYNAMIC_INSTRUMENTATION", 0, 1, "Dynamic Instrumentation", true);
    public static final RecordingMode SAMPLING = new RecordingMode("SAMPLING", 1, 3, "Sampling", false);

    private int id;
    private String label;
    private boolean dynamic;

    private static final RecordingMode[] VALUES = {DYNAMIC_INSTRUMENTATION, SAMPLING};

    static {
        // This block is placed after VALUES so that values() has an array to clone.
        Enum_.setEnumConstants(RecordingMode.class, values());
    }

    public static final RecordingMode[] values() {
        return (RecordingMode[]) VALUES.clone();
    }

    public static RecordingMode valueOf(String name) {
        return (RecordingMode) Enum_.valueOf(RecordingMode.class, name);
    }

    private RecordingMode(String enum$name, int enum$ordinal, int id, String label, boolean dynamic) {
        super(enum$name, enum$ordinal);
        this.id = id;
        this.label = label;
        this.dynamic = dynamic;
    }

    /**
     * For example, fromId(2) becomes 1 and returns DYNAMIC_INSTRUMENTATION, fromId(3) returns
     * SAMPLING, and any other id throws AssertionError.
     */
    public static RecordingMode fromId(int id) {
        if (id == 2)
            id = 1;
        
        for (RecordingMode recordingMode : RecordingMode.values()) {
            if (recordingMode.getId() == id) return recordingMode;
        }

        throw new AssertionError("no method recording type with id " + id + " found");
    }

    public int getId() {
        return id;
    }

    /**
     * Returns true only for DYNAMIC_INSTRUMENTATION, as set in its constructor call.
     */
    public boolean isDynamic() {
        return dynamic;
    }

    public String toString() {
        return label;
    }
}
