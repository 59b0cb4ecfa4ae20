package com.zendeno.core.model;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * One frame of a call stack sent to the agent: the method id and the source line in it.
 */
public class StackFrameInfo {

    private final long methodId;
    private final short lineNumber;

    public StackFrameInfo(long methodId, short lineNumber) {
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    public long getMethodId() {
        return methodId;
    }

    public short getLineNumber() {
        return lineNumber;
    }

    /**
     * Wire order: method id in the connection's id size, then the line number as a short.
     */
    public void writeTo(CommandWriter out) throws IOException {
        out.writeId(methodId);
        out.writeShort(lineNumber);
    }
}
