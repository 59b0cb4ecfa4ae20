package com.zendeno.core.engine;

import com.zendeno.core.heap2.ReferenceType;

import java.io.IOException;

/**
 * A GC root of a heap dump: its kind, the id of the object it holds, and where it comes from: the
 * source (the thread, where the dump names one) and a detail (the frame). Each dump format reads
 * its roots in readRoot. The index is the heap item index of the object once it is known, else -1.
 */
public abstract class HeapItemRef {

    protected ReferenceType type;
    protected long id;
    protected int index = -1;
    protected long sourceId;
    protected long detail;

    public abstract void readRoot(AbstractHeapAnalysis heapAnalysis) throws IOException;

    public ReferenceType getReferenceKind() {
        return type;
    }

    public long getObjectId() {
        return id;
    }

    public void setObjectId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getDetail() {
        return detail;
    }
}
