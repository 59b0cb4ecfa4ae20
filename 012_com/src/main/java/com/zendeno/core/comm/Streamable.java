/*
 * Objects that read and write themselves on protocol streams.
 */
package com.zendeno.core.comm;

import java.io.IOException;

public interface Streamable {
    void readFrom(DataReader protocolReader) throws IOException;

    void writeTo(DataWriter dataWriter) throws IOException;
}
