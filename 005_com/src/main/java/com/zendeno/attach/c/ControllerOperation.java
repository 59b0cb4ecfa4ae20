package com.zendeno.attach.c;

import com.welneria.framework.listener.LabeledValues;
import com.zendeno.attach.Messages2;

/**
 * Menu entries of the interactive controller console; declaration order sets the menu index that
 * byIndex maps back to.
 */
public enum ControllerOperation {

	START_RECORDING(Messages2.getString("controller.operation.start.recording")), STOP_RECORDING(Messages2.getString("controller.operation.stop.recording")), 
	ENABLE_TRIGGERS(Messages2.getString("controller.operation.enable.triggers")), DISABLE_TRIGGERS(Messages2.getString("controller.operation.disable.triggers")),
	HEAP_DUMP(Messages2.getString("controller.operation.heap.dump")), THREAD_DUMP(Messages2.getString("controller.operation.thread.dump")), 
	BOOKMARK(Messages2.getString("controller.operation.add.bookmark")), MONITOR_DUMP(Messages2.getString("controller.operation.monitor.dump")), 
	SAVE_SNAPSHOT(Messages2.getString("controller.operation.save.snapshot")), QUIT(Messages2.getString("controller.operation.quit"));
	
	/**
	 * Built from values(), so labels() and byIndex share one order; reordering constants changes
	 * which menu index selects which operation.
	 */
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
