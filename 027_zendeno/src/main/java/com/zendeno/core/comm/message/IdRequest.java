package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Asks about one object of a snapshot by its id.
 */
public class IdRequest extends Message {

    private long id;

    public IdRequest(int snapshotIndex, long id) {
        super(snapshotIndex);
        this.id = id;
    }

    public IdRequest() {
        super(0);
    }

    public long getId() {
        return id;
    }

    @Override
    public void readFrom(DataReader in) throws IOException {
        super.readFrom(in);
        id = in.readLong();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        out.writeLong(id);
    }
}
