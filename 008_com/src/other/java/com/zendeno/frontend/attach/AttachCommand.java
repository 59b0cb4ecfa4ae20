/*
 * Lists the attach commands, each with a display label that toString returns. The static names and
 * ofIndex helpers are served by one lookup built over values().
 */
package com.zendeno.frontend.attach;

import com.base.util.lang.EnumLookup;

/**
 * Commands with their display labels.
 */
public enum AttachCommand {

    /**
     * The lookup receives values() in this declaration order, and names and ofIndex are served
     * from it, so reordering these constants needs care.
     */
    START_RECORDING("Start recording"),
    STOP_RECORDING("Stop recording"),
    ENABLE_TRIGGERS("Enable triggers"),
    DISABLE_TRIGGERS("Disable triggers"),
    HEAP_DUMP("Heap dump"),
    THREAD_DUMP("Thread dump"),
    BOOKMARK("Add bookmark"),
    SAVE_SNAPSHOT("Save snapshot"),
    QUIT("Quit");

    private static EnumLookup<AttachCommand> lookup = new EnumLookup<AttachCommand>(values());

    public static String[] names() {
        return lookup.getNames();
    }

    public static AttachCommand ofIndex(int index) {
        return lookup.byIndex(index);
    }

    private String label;

    private AttachCommand(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
