/*
 * Enumerates five synthetic node kinds, each with a message label, and maps them to and from
 * compact short codes. A code is the ordinal plus one, and a table indexed by code gives the
 * reverse lookup, so reordering or inserting constants changes every code.
 */
package com.zendeno.core.heap;

import com.zendeno.core.CoreMessages;

public enum SyntheticNodeType {
    ASYNC_EXECUTION(CoreMessages.getString("synthetic.node.type.async.execution")),
    SUSPENDED_TIME(CoreMessages.getString("synthetic.node.type.suspended.time")),
    DIRECT_OPERATIONS(CoreMessages.getString("synthetic.node.type.direct.operations")),
    DEFERRED_OPERATIONS(CoreMessages.getString("synthetic.node.type.deferred.operations")),
    ASYNC_OPERATIONS(CoreMessages.getString("synthetic.node.type.async.operations"));

    public static final short maxCode;

    private final String label;

    SyntheticNodeType(String label) {
        this.label = label;
    }

    public short getCode() {
        // ASYNC_EXECUTION gets 1 and ASYNC_OPERATIONS gets 5; 0 is never produced.
        return (short)(ordinal() + 1);
    }

    public String getLabel() {
        return label;
    }

    public String toString() {
        return getLabel();
    }

    public static SyntheticNodeType fromCode(short code) {
        // Code 0 returns null from the unused slot; a negative code or one above maxCode throws
        // ArrayIndexOutOfBoundsException.
        return byCode[code];
    }

    public boolean isAsyncExecution() {
        return this == ASYNC_EXECUTION;
    }

    private static final SyntheticNodeType[] byCode;

    static {
        maxCode = values()[values().length - 1].getCode();
        SyntheticNodeType[] types = values();
        // One extra slot keeps index equal to code, leaving slot 0 null.
        byCode = new SyntheticNodeType[types.length + 1];
        for (SyntheticNodeType type : types) {
            byCode[type.getCode()] = type;
        }
    }
}
