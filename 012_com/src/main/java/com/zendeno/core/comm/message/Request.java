/*
 * Base request that writes only its int id. Every subclass shown calls super.writeTo before
 * writing its own fields, so each of those requests starts with this id on the wire. Reading is
 * unsupported.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class Request implements Streamable {
    private int id;

    public Request(int id) {
        this.id = id;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writeInt(id);
    }
}
