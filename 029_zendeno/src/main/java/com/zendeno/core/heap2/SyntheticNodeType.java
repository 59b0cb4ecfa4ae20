/*
 * Enumerates synthetic node kinds, each with a localized label shown by toString, and maps them to
 * short ids through a table built once at class load.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.CoreMessages;

public enum SyntheticNodeType {

    ASYNC_EXECUTION(CoreMessages.getString("synthetic.node.type.async.execution")),
    SUSPENDED_TIME(CoreMessages.getString("synthetic.node.type.suspended.time")),
    DIRECT_OPERATIONS(CoreMessages.getString("synthetic.node.type.direct.operations")),
    DEFERRED_OPERATIONS(CoreMessages.getString("synthetic.node.type.deferred.operations")),
    ASYNC_OPERATIONS(CoreMessages.getString("synthetic.node.type.async.operations")),
    ;

    public static final short maxId;


    private final String label;

    SyntheticNodeType(String label) {
        this.label = label;
    }

    /**
     * Ids are the ordinal plus one, so 0 never denotes a type, and reordering or inserting
     * constants renumbers every later id.
     */
    public short getId() {
        return (short) (ordinal() + 1);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    private static final SyntheticNodeType[] byId;

    static {
        // Slot 0 of byId stays null; maxId is the last constant's id, which is 5 with the current
        // five constants.
        SyntheticNodeType[] values = SyntheticNodeType.values();
        maxId = values[values.length - 1].getId();
        byId = new SyntheticNodeType[values.length + 1];
        for (SyntheticNodeType type: values) {
            byId[type.getId()] = type;
        }
    }

    /**
     * Id 0 returns null, and ids below 0 or above maxId throw ArrayIndexOutOfBoundsException.
     */
    public static SyntheticNodeType fromId(short id) {
        return byId[id];
    }

    public boolean isAsyncExecution() {
        return this == ASYNC_EXECUTION;
    }
}
