package com.zendeno.agent.io;

import java.io.IOException;

/**
 * The data of one message from the agent (or of one record of a snapshot file), read in the
 * agent's data format: the input that ObjectReadable values read themselves from.
 */
public interface AgentEvent extends AgentDataInput {

    /**
     * Reads an id of the given size in bytes, 4 (sign-extended) or 8.
     */
    default long readId(int size) throws IOException {
        return readIdOfSize(size);
    }

    /**
     * Reads the id of a class, written as an id.
     */
    default long readClassId() throws IOException {
        return readId();
    }

    /**
     * Reads the id of an object, of the given size in bytes.
     */
    default long readObjectId(int size) throws IOException {
        return readIdOfSize(size);
    }

    /**
     * Reads an address, a machine word of the recorded pointer size.
     */
    default long readAddress() throws IOException {
        return readWord();
    }
}
