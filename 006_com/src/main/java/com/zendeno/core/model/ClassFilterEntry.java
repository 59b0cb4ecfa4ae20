package com.zendeno.core.model;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * One entry of a class filter sent to the agent: the kind of heap item and, for instances of a
 * class, the class id (0 for array types).
 */
public class ClassFilterEntry {

    private final HeapItemType type;
    private final long classId;

    public ClassFilterEntry(HeapItemType type, long classId) {
        this.type = type;
        this.classId = classId;
    }

    /**
     * Wire order: the type code as a byte, then the class id in the connection's id size.
     */
    public void writeTo(CommandWriter out) throws IOException {
        out.writeByte(type.getCode());
        out.writeId(classId);
    }
}
