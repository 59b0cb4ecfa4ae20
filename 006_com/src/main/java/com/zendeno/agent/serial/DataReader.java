package com.zendeno.agent.serial;

import java.io.DataInput;
import java.io.IOException;

/**
 * Input of the agent's serialized messages: the primitive reads of DataInput plus object ids,
 * whose width is the id size of the stream.
 */
public interface DataReader extends DataInput {

    /**
     * Reads an object id of the stream's id size.
     */
    long readId() throws IOException;

    /**
     * Reads an object id of the given width in bytes.
     */
    long readId(int size) throws IOException;

    int getIdSize();
}
