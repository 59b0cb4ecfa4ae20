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

    /**
     * Writes a long seven bits a byte, low bits first, the high bit set on every byte but the last.
     */
    default void writeCompactLong(long value) throws IOException {
        while ((value & ~0x7fL) != 0) {
            writeByte((int)((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        writeByte((int)value);
    }

    /**
     * Writes a long in the form {@link DataReader#readPackedLong} reads.
     */
    default void writePackedLong(long value) throws IOException {
        writeCompactLong(value);
    }

    default void writeLongValue(long value) throws IOException {
        writeLong(value);
    }
}
