/*
 * Abstract request base that appends one int after the request id. Subclasses call super.writeTo
 * first so the id and this int stay in front.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public abstract class IntCommand extends Request {
    private int value;

    public IntCommand(int id, int value) {
        super(id);

        this.value = value;
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        dataWriter.writeInt(value);
    }
}
