/*
 * Enumerates the reference points for times shown in the call tracer: the first trace, the
 * previous node, or the previous node of the same type. Each constant keeps a localized label,
 * returned by toString, and a key for persistence.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

public enum CallTracerTimeDisplay implements KeyedEnum {
	RELATIVE_TO_FIRST_TRACE(MessageBundle.getMessage("call.tracer.time.display.relative.to.first.trace.radio"), "relativeToFirstTrace"),
	RELATIVE_TO_PREVIOUS_NODE(MessageBundle.getMessage("call.tracer.time.display.relative.to.previous.node.radio"), "relativeToPreviousNode"),
	RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE(MessageBundle.getMessage("call.tracer.time.display.relative.to.previous.node.same.type.radio"), "relativeToPreviousNodeSameType");

	/**
	 * Holds the localized label, not the constant's identifier; name() still returns the
	 * identifier.
	 */
	private final String name;
	private final String key;

	CallTracerTimeDisplay(String name, String key) {
		this.name = name;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	public CallTracerTimeDisplay[] allValues() {
		return values();
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public Enum[] getEnumValues() {
		return allValues();
	}
}
