package com.zendeno.agent.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Output of the agent's data format, read back by {@link DataReader}.
 */
public interface AgentDataOutput extends DataOutput {

    void writePointer(long ptr) throws IOException;

    int getPointerSize();

    /**
     * Writes a length-prefixed string that {@link DataReader#readString} reads back.
     */
    void writeString(String string) throws IOException;

    /**
     * The format index the written values follow; an output that carries none writes index 0.
     */
    default int getIndex() {
        return 0;
    }

    default void writeId(long id) throws IOException {
        writeLong(id);
    }

    /**
     * Seven bits a byte, low bits first, the high bit set on every byte but the last.
     */
    default void writeVarLong(long value) throws IOException {
        while ((value & ~0x7fL) != 0) {
            writeByte((int)((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        writeByte((int)value);
    }

    /**
     * Writes a call tree node's method key; {@link DataReader#readKey} reads it back.
     */
    default void writeKey(long key) throws IOException {
        writeId(key);
    }
}
