/*
 * A mutable pair of ints, serialized as two ints with first before second. Both read and write
 * ignore the flags.
 */
package com.zendeno.core.model;

import java.io.IOException;

public class IntPair implements com.zendeno.agent.io.ObjectReadable {

    private int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public void read(com.zendeno.agent.io.AgentEvent agentEvent, int flags) throws IOException {
        // Overwrites both fields in the same order that write emits them.
        first = agentEvent.readInt();
        second = agentEvent.readInt();
    }

    @Override
    public void write(com.zendeno.agent.io.DataCursor dataCursor, int flags) throws IOException {
        dataCursor.writeInt(first);
        dataCursor.writeInt(second);
    }

    /**
     * E.g. first 3 and second 4 print as "3, 4".
     */
    public String toString() {
        return first + ", " + second;
    }
}
