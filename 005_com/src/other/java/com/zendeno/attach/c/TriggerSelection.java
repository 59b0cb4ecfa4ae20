package com.zendeno.attach.c;

import com.welneria.framework.listener.LabeledValues;
import com.zendeno.attach.AttachMessages;

/**
 * Lists the two ways of switching triggers from the console: all triggers at once, or trigger
 * groups named by the user. Each constant carries its localized label and the MBean operation it
 * calls. For either constant, that operation takes the on/off flag as a boolean, so one operation
 * both enables and disables.
 */
public enum TriggerSelection {
	
	ALL(AttachMessages.getString("trigger.selection.type.all"), "enableTriggers"), 
	GROUPS(AttachMessages.getString("trigger.selection.type.groups"), "enableTriggerGroup");
	
	private static final LabeledValues<TriggerSelection> lookup = new LabeledValues<>(values());

	public static String[] labels() {
		return lookup.getLabels();
	}

	public static TriggerSelection byIndex(int index) {
		return lookup.get(index);
	}
	
	private final String label;
	private final String mbeanOperation;
	
	TriggerSelection(String label, String mbeanOperation) {
		this.label = label;
		this.mbeanOperation = mbeanOperation;
	}
	
	@Override
	public String toString() {
		return label;
	}

	public String operationName() {
		return mbeanOperation;
	}
	
	public MethodCall argsFor(boolean start) {
		return new MethodCall(Boolean.valueOf(start), Boolean.TYPE);
	}
}
