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
}
