package com.zendeno.core.engine;

import com.zendeno.core.data.ReferenceKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One GC root record of a StoreFile: the root kind, the heap item index and the thread the root
 * belongs to.
 */
public class StoreEntry {
    private ReferenceKind root;
    private long index;
    private int threadId;

    public void read(DataInput in, ReadContext context) throws IOException {
        root = ReferenceKind.fromId(in.readInt());
        index = in.readLong();
        threadId = (int) context.mapId(in.readInt());
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(root.getId());
        out.writeLong(index);
        out.writeInt(threadId);
    }

    public ReferenceKind getRoot() {
        return root;
    }

    public long getIndex() {
        return index;
    }

    public int getThreadId() {
        return threadId;
    }
}
