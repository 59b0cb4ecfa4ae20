/*
 * Lists the console menu operations in display order. The order of the constants is the order of
 * the labels shown and of the indexes fromIndex maps back.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.listener.EnumLookup;

public enum ProfilerOperation {
    START_RECORDING("Start recording"),
    STOP_RECORDING("Stop recording"),
    ENABLE_TRIGGERS("Enable triggers"),
    DISABLE_TRIGGERS("Disable triggers"),
    HEAP_DUMP("Heap dump"),
    THREAD_DUMP("Thread dump"),
    BOOKMARK("Add bookmark"),
    SAVE_SNAPSHOT("Save snapshot"),
    QUIT("Quit");

    /**
     * Built from values(), so menu labels and index lookups come from the EnumLookup over the
     * constants in declaration order.
     */
    private static EnumLookup operationMenu = new EnumLookup(values());

    public static String[] getOptionLabels() {
        return operationMenu.getNames();
    }

    public static ProfilerOperation fromIndex(int index) {
        return (ProfilerOperation) operationMenu.get(index);
    }

    private String label;

    ProfilerOperation(String label) {
        this.label = label;
    }

    /**
     * Returns the menu label instead of the constant name.
     */
    public String toString() {
        return label;
    }
}
