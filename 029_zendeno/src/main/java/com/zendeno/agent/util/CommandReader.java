package com.zendeno.agent.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * The input a command's data is read from: the plain data reads plus the object ids, whose size the
 * connection fixes.
 */
public interface CommandReader extends DataInput {

    /**
     * Reads one id of {@link #getIdSize()} bytes.
     */
    long readId() throws IOException;

    /**
     * Reads an id written as a full long, whatever the id size.
     */
    long readLongId() throws IOException;

    /**
     * Reads a long value as written by the writer's writeLongValue.
     */
    long readLongValue() throws IOException;

    /**
     * Reads the size of a following list or set.
     */
    int readSize() throws IOException;

    /**
     * The size of an id in bytes, 4 or 8.
     */
    int getIdSize();
}
