package com.zendeno.agent.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Input of the agent's data format: a {@link DataInput} that also reads pointers of the recorded pointer
 * size, length-prefixed strings ({@link ReaderUtil#readString}) and the compact id forms written by
 * {@link AgentDataOutput}.
 */
public interface DataReader extends DataInput {

    long readPointer() throws IOException;

    int getPointerSize();

    /**
     * Reads a pointer or id of the given size in bytes, 4 (sign-extended) or 8.
     */
    default long readPointer(int size) throws IOException {
        if (size == 4) {
            return readInt();
        } else if (size == 8) {
            return readLong();
        }
        throw new UnsupportedOperationException("unsupported pointer size " + size);
    }

    String readString() throws IOException;

    /**
     * Reads an id written by {@link AgentDataOutput#writeId}.
     */
    default long readId() throws IOException {
        return readLong();
    }

    /**
     * Reads a long written by {@link AgentDataOutput#writeVarLong}: seven bits a byte, low bits first,
     * the high bit set on every byte but the last.
     */
    default long readVarLong() throws IOException {
        long value = 0;
        int shift = 0;
        while (true) {
            int b = readByte() & 0xff;
            value |= (long)(b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
    }

    /**
     * Reads a method key written by {@link AgentDataOutput#writeKey}.
     */
    default long readKey() throws IOException {
        return readId();
    }

    /**
     * Reads a compact long, in the form of {@link AgentDataOutput#writeVarLong}.
     */
    default long readCompactLong() throws IOException {
        return readVarLong();
    }
}
