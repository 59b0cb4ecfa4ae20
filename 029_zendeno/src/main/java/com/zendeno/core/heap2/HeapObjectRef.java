/*
 * Holds an object id in two forms. From a heap buffer it is read at the buffer's id width, or
 * skipped without being read. In a data stream it is written and read as a 4-byte int.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapObjectRef {
    protected long objectId;

    public HeapObjectRef() {
    }

    protected HeapObjectRef(long objectId) {
        this.objectId = objectId;
    }

    public long getObjectId() {
        return this.objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public void readFrom(AbstractBuffer buf) throws IOException {
        this.objectId = buf.readId();
    }

    public void readFromStream(DataInput in) throws IOException {
        this.objectId = (long)in.readInt();
    }

    public void writeToStream(DataOutput out) throws IOException {
        // The cast keeps only the low 32 bits of the id, and readFromStream sign-extends them back
        // to a long.
        out.writeInt((int)this.objectId);
    }

    public void skipFrom(AbstractBuffer buf) throws IOException {
        buf.skipBytes(buf.getIdSize());
    }
}
