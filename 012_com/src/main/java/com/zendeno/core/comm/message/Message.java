package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Base of the heap query messages: each begins with the int index of the snapshot it is meant for,
 * and subclasses write their own fields after calling super.writeTo.
 */
public abstract class Message {
    private int snapshotIndex;

    public Message(int snapshotIndex) {
        this.snapshotIndex = snapshotIndex;
    }

    public int getSnapshotIndex() {
        return snapshotIndex;
    }

    public void readFrom(DataReader in) throws IOException {
        snapshotIndex = in.readInt();
    }

    public void writeTo(DataWriter out) throws IOException {
        out.writeInt(snapshotIndex);
    }
}
