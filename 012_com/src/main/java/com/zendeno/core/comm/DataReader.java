package com.zendeno.core.comm;

import java.io.IOException;

/**
 * The input that protocol data and stored snapshot data are read from: the plain data reads plus
 * the object ids in the connection's id size.
 */
public interface DataReader extends IdDataInput {

    /**
     * Reads a point in time, in milliseconds since the epoch.
     */
    default long readTimestamp() throws IOException {
        return readLong();
    }

    /**
     * Reads a long value as written by the writer's writeLongValue, a full long.
     */
    default long readLongValue() throws IOException {
        return readLong();
    }

    /**
     * Reads the capacity sent ahead of a boolean-continued list of values, a sizing hint for the
     * set that receives them.
     */
    default int readCapacity() throws IOException {
        return readInt();
    }
}
