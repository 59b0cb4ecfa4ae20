/*
 * Write-only payload of a string array, sent as an int count followed by each string through
 * writeUTF.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class StringArrayPayload implements Streamable {
    private String[] names;

    public StringArrayPayload(String[] names) {
        this.names = names;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronized on this payload, so calls on the same instance run one at a time. A null array
     * is sent as count 0, like an empty one.
     */
    public synchronized void writeTo(DataWriter dataWriter) throws IOException {
        if (names == null) {
            dataWriter.writeInt(0);
        } else {
            dataWriter.writeInt(names.length);

            for (String name : names) {
                dataWriter.writeUTF(name);
            }
        }
    }
}
