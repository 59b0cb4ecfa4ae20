/*
 * Kinds of synthetic nodes, each with a localized label and a short code starting at 1 that
 * fromCode maps back through a table built once at class initialization.
 */
package com.zendeno.core.model;

import com.zendeno.core.CoreMessages;

public enum SyntheticNodeType {
    ASYNC_EXECUTION(CoreMessages.getString("synthetic.node.type.async.execution")),
    SUSPENDED_TIME(CoreMessages.getString("synthetic.node.type.suspended.time")),
    DIRECT_OPERATIONS(CoreMessages.getString("synthetic.node.type.direct.operations")),
    DEFERRED_OPERATIONS(CoreMessages.getString("synthetic.node.type.deferred.operations")),
    ASYNC_OPERATIONS(CoreMessages.getString("synthetic.node.type.async.operations")),
    ;

	/**
	 * Code of the last constant, 5 with the five constants declared.
	 */
	public static final short LAST_CODE = values()[values().length - 1].getCode();

    private final String label;

	private static final SyntheticNodeType[] BY_CODE;
	
	static {
		SyntheticNodeType[] values = SyntheticNodeType.values();
		// Slot 0 stays null because codes start at 1, so fromCode(0) yields null and a negative
		// code or one above LAST_CODE throws ArrayIndexOutOfBoundsException.
		BY_CODE = new SyntheticNodeType[values.length + 1];
		for (SyntheticNodeType s : values) {
			BY_CODE[s.getCode()] = s;
		}
	}

    SyntheticNodeType(String label) {
        this.label = label;
    }

	public short getCode() {
		// ASYNC_EXECUTION (ordinal 0) gets code 1 and ASYNC_OPERATIONS (ordinal 4) gets 5;
		// reordering or inserting constants shifts the codes of the later ones.
		return (short) (ordinal() + 1);
	}
	
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }
    
    public static SyntheticNodeType fromCode(short code) {
    	return BY_CODE[code];
    }

	public boolean isAsyncExecution() {
		return this == ASYNC_EXECUTION;
	}

}
