package com.zendeno.agent.serial;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Output of the agent's serialized messages: the primitive writes of DataOutput plus object ids,
 * whose width is the id size of the stream.
 */
public interface DataWriter extends DataOutput {

    /**
     * Writes an object id of the stream's id size.
     */
    void writeId(long value) throws IOException;

    int getIdSize();
}
