package com.zendeno.core.comm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A message being written to the agent: the primitive writes of DataOutput plus object ids and
 * variable-length longs.
 */
public interface CommMessage extends DataOutput {

    /**
     * Writes an object id in the id size of the connection.
     */
    void writeId(long id) throws IOException;

    /**
     * Writes a long in packed form; 0 marks a missing value.
     */
    void writePacked(long value) throws IOException;

    /**
     * Writes a long seven bits a byte, low bits first.
     */
    void writeVarLong(long value) throws IOException;
}
