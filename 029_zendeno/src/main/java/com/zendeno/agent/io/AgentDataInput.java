package com.zendeno.agent.io;

import java.io.IOException;

/**
 * Input of the data the agent sends and of the files read in its format: a {@link DataReader} that
 * also reads timestamps, machine words and ids of a given size.
 */
public interface AgentDataInput extends DataReader {

    /**
     * Reads a point in time, in milliseconds since the epoch.
     */
    default long readTimestamp() throws IOException {
        return readLong();
    }

    /**
     * Reads a pointer of the given size in bytes, 4 (sign-extended) or 8.
     */
    default long readPointerOfSize(int size) throws IOException {
        return readPointer(size);
    }

    /**
     * Reads an id of the given size in bytes, 4 (sign-extended) or 8.
     */
    default long readIdOfSize(int size) throws IOException {
        return readPointer(size);
    }

    /**
     * Reads a machine word, an address of the recorded pointer size.
     */
    default long readWord() throws IOException {
        return readPointer();
    }
}
