/*
 * Lists the controller menu entries, each carrying a localized label that toString returns. The
 * lookup table is built from values() in declaration order. ControllerConsole shows labels() as
 * the menu and passes the chosen index to byIndex, so the order of the constants is the order of
 * the menu.
 */
package com.zendeno.attach.c;

import com.welneria.framework.listener.LabeledValues;
import com.zendeno.attach.AttachMessages;

public enum ControllerOperation {

	START_RECORDING(AttachMessages.getString("controller.operation.start.recording")), STOP_RECORDING(AttachMessages.getString("controller.operation.stop.recording")), 
	ENABLE_TRIGGERS(AttachMessages.getString("controller.operation.enable.triggers")), DISABLE_TRIGGERS(AttachMessages.getString("controller.operation.disable.triggers")),
	HEAP_DUMP(AttachMessages.getString("controller.operation.heap.dump")), THREAD_DUMP(AttachMessages.getString("controller.operation.thread.dump")), 
	BOOKMARK(AttachMessages.getString("controller.operation.add.bookmark")), MONITOR_DUMP(AttachMessages.getString("controller.operation.monitor.dump")), 
	SAVE_SNAPSHOT(AttachMessages.getString("controller.operation.save.snapshot")), QUIT(AttachMessages.getString("controller.operation.quit"));
	
	private static final LabeledValues<ControllerOperation> lookup = new LabeledValues<>(values());

	public static String[] labels() {
		return lookup.getLabels();
	}

	public static ControllerOperation byIndex(int index) {
		return lookup.get(index);
	}
	
	private final String label;
	
	ControllerOperation(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
