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

    /**
     * Reads a long written by {@link DataWriter#writeCompactLong}: seven bits a byte, low bits first,
     * the high bit set on every byte but the last.
     */
    default long readCompactLong() throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = readByte() & 0xff;
            value |= (long)(b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /**
     * Reads a long written by {@link DataWriter#writePackedLong}.
     */
    default long readPackedLong() throws IOException {
        return readCompactLong();
    }

    /**
     * Reads a long written by {@link DataWriter#writeLongValue}.
     */
    default long readLongValue() throws IOException {
        return readLong();
    }
}
