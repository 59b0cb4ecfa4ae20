/*
 * Decodes a summary of a set of heap objects: counts and sizes split into a local part and an
 * extra part, a depth, a thread id, a class id, an optional item kind, and root and collected
 * flags. The totals add the two parts. Start and end times are not read from the stream; they stay
 * -1 until the setters are called.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ObjectSetHandle extends MessagePayload {

    private int threadId;
    private int localCount;
    private long baseSize;
    private int depth;
    private Long classId;
    private int extraCount;
    private long extraSize;
    private HeapItemType kind;
    private boolean root;
    /**
     * -1 marks a time that has not been set.
     */
    private long startTime = -1;
    private long endTime = -1;
    private boolean collected;

    public ObjectSetHandle() {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getThreadId() {
        return threadId;
    }

    /**
     * Example: a localCount of 3 and an extraCount of 2 give 5; the int sum can overflow for very
     * large counts.
     */
    public int getTotalCount() {
        return localCount + extraCount;
    }

    public long getTotalSize() {
        return baseSize + extraSize;
    }

    public int getLocalCount() {
        return localCount;
    }

    public long getBaseSize() {
        return baseSize;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * classId is null until readFrom runs, so calling this earlier throws NullPointerException;
     * afterwards it is true for any nonzero id.
     */
    public boolean hasClassId() {
        return classId.longValue() != 0L;
    }

    public Long getClassId() {
        return classId;
    }

    public int getExtraCount() {
        return extraCount;
    }

    public long getExtraSize() {
        return extraSize;
    }

    public boolean hasKind() {
        return kind != null;
    }

    public HeapItemType getKind() {
        return kind;
    }

    public boolean isRoot() {
        return root;
    }

    public boolean isCollected() {
        return collected;
    }

    public void readFrom(DataReader r) throws IOException {
        // Fields are read in stream order, starting with collected, so reordering these calls
        // would misread every later field.
        super.readFrom(r);
        collected = r.readBoolean();
        threadId = r.readInt();
        localCount = r.readInt();
        baseSize = r.readLong();
        depth = r.readInt();
        classId = _Long.valueOf(r.readId());
        extraCount = r.readInt();
        extraSize = r.readLong();
        short val = r.readShort();
        // A kind code of 0 means no kind, which leaves hasKind false; other codes go through
        // HeapItemType.fromCode.
        if (val == 0) {
            kind = null;
        } else {
            kind = HeapItemType.fromCode(val);
        }
        root = r.readBoolean();
    }

    public boolean isPending() {
        return false;
    }

    public boolean isFinal() {
        return true;
    }
}
