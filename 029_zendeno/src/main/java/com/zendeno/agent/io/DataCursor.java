package com.zendeno.agent.io;

import java.io.IOException;

/**
 * The output that ObjectReadable values write themselves to, in the agent's data format.
 */
public interface DataCursor extends AgentDataOutput {

    /**
     * Writes a long in the compact form that {@link DataReader#readVarLong} reads.
     */
    default void writeCompactLong(long value) throws IOException {
        writeVarLong(value);
    }

    default void writeLongValue(long value) throws IOException {
        writeLong(value);
    }

    /**
     * Writes an address, a machine word of the recorded pointer size.
     */
    default void writeAddress(long address) throws IOException {
        writePointer(address);
    }
}
