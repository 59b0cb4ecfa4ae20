/*
 * Lists the choices for what happens when the profiled JVM exits, each with a stable id and a
 * display text that toString returns.
 */
package com.zendeno.core.recording;

public enum ExitMode {
    NONE(1, "Let the JVM exit and disconnect"),
    KEEP_ALIVE(2, "Keep the VM alive for profiling"),
    SAVE_SNAPSHOT(3, "Save and immediately open a snapshot");

    private int id;
    private String description;

    /**
     * Unlike AsyncBoundary.findById, an unknown id throws an AssertionError instead of returning
     * null.
     */
    public static ExitMode fromId(int id) {
        for (ExitMode exitMode : values())
            if (exitMode.getId() == id) return exitMode;
        throw new AssertionError("no exit handling type with id " + id + " found");
    }

    ExitMode(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return description;
    }
}
