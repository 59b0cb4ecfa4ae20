/*
 * Two method-recording modes with wire ids 1 and 3, a display label, and a flag that is true only
 * for DYNAMIC_INSTRUMENTATION.
 */
package com.zendeno.core.comm.command;

public enum RecordingType {
    DYNAMIC_INSTRUMENTATION(1, "Dynamic Instrumentation", true),
    SAMPLING(3, "Sampling", false);

    private int id;
    private String label;
    private boolean flag;

    public static RecordingType fromId(int id) {
        // id 2 is resolved as dynamic instrumentation
        if (id == 2) {
            id = 1;
        }
        for (RecordingType type : RecordingType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Any id other than 1, 2 or 3, such as 0 or 4, throws AssertionError rather than returning
        // null.
        throw new AssertionError("no method recording type with id " + id + " found");
    }

    RecordingType(int id, String label, boolean flag) {
        this.id = id;
        this.label = label;
        this.flag = flag;
    }

    public int getId() {
        return id;
    }

    public boolean isFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return label;
    }
}
