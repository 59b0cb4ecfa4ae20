/*
 * Pairs a display label with a ProbeObjectType so a combo box can show the label (through
 * toString) while the code reads the type.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.api.agent.ProbeObjectType;

enum ObjectTypeOption {
	HOT_SPOTS("Hot spots", ProbeObjectType.HOTSPOT),
	CONTROL_OBJECTS("Control objects", ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);

	private String label;
	private ProbeObjectType objectType;


	/**
	 * Matches by identity against both constants and returns null for any other ProbeObjectType;
	 * TrackingInfoView passes that null straight to its combo box.
	 */
	static ObjectTypeOption fromObjectType(ProbeObjectType objectType) {
		for (ObjectTypeOption option : values()) {
			if (option.getObjectType() == objectType) {
				return option;
			}
		}
		return null;
	}

	private ObjectTypeOption(String label, ProbeObjectType objectType) {
		this.label = label;
		this.objectType = objectType;
	}

	public ProbeObjectType getObjectType() {
		return objectType;
	}

	@Override
	public String toString() {
		return label;
	}
}
