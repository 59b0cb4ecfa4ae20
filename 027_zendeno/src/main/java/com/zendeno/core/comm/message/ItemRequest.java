package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Asks for the object at a position of a snapshot.
 */
public class ItemRequest extends Message {

    private int index;

    public ItemRequest(int snapshotIndex, int index) {
        super(snapshotIndex);
        this.index = index;
    }

    public ItemRequest() {
        super(0);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void readFrom(DataReader in) throws IOException {
        super.readFrom(in);
        index = in.readInt();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        out.writeInt(index);
    }
}
