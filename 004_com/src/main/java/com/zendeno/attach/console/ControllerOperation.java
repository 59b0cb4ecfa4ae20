/*
 * Lists the entries of the interactive controller menu, each with a label read from the message
 * bundle when the enum is first loaded. The declaration order is the order in which
 * OperationConsole shows and maps them, and QUIT is the entry that ends its loop.
 */
package com.zendeno.attach.console;

import com.zendeno.attach.AttachMessages;
import com.welneria.framework.listener.EnumLookup;

public enum ControllerOperation {
    START_RECORDING(AttachMessages.getString("controller.operation.start.recording")),
    STOP_RECORDING(AttachMessages.getString("controller.operation.stop.recording")),
    ENABLE_TRIGGERS(AttachMessages.getString("controller.operation.enable.triggers")),
    DISABLE_TRIGGERS(AttachMessages.getString("controller.operation.disable.triggers")),
    HEAP_DUMP(AttachMessages.getString("controller.operation.heap.dump")),
    THREAD_DUMP(AttachMessages.getString("controller.operation.thread.dump")),
    BOOKMARK(AttachMessages.getString("controller.operation.add.bookmark")),
    SAVE_SNAPSHOT(AttachMessages.getString("controller.operation.save.snapshot")),
    QUIT(AttachMessages.getString("controller.operation.quit"));

    /**
     * labels() and forIndex() both go through this one lookup built from values(), so a position
     * chosen from the labels maps back to its constant.
     */
    private static EnumLookup<ControllerOperation> lookup = new EnumLookup<>(values());

    public static String[] labels() {
        return lookup.getNames();
    }
    
    public static ControllerOperation forIndex(int index) {
        return lookup.get(index);
    }

    private String label;

    private ControllerOperation(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }
}
