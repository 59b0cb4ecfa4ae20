package com.zendeno.core.comm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The output a command's data is written to: the plain data writes plus the object ids, the
 * counterpart of {@link com.zendeno.agent.util.CommandReader}.
 */
public interface CommandWriter extends DataOutput {

    /**
     * Writes one id in the connection's id size.
     */
    void writeId(long id) throws IOException;

    /**
     * Writes an id as a full long, whatever the id size.
     */
    void writeLongId(long id) throws IOException;

    /**
     * Writes a long value, read back with readLongValue.
     */
    void writeLongValue(long value) throws IOException;
}
