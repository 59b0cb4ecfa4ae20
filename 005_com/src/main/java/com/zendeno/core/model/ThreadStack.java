/*
 * Pairs a thread id with a list of ThreadDump entries and serializes them as the id, a count, then
 * each entry in turn. Equality, hashing and ordering depend on the thread id only. findFrame scans
 * the list for the entry that belongs to a given thread.
 */
package com.zendeno.core.model;

import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadStack
implements Comparable {
    private long threadId;
    private List<ThreadDump> frames = new ArrayList<ThreadDump>();

    public ThreadStack(long threadId, List<ThreadDump> frames) {
        this.threadId = threadId;
        this.frames = frames;
    }

    public ThreadStack() {
    }

    public long getThreadId() {
        return this.threadId;
    }

    public List<ThreadDump> getFrames() {
        return this.frames;
    }

    /**
     * Linear scan that returns the first matching entry, or null if no entry has that thread id.
     */
    public ThreadDump findFrame(long threadId) {
        for (ThreadDump frame : this.frames) {
            if (frame.getThreadId() != threadId) continue;
            return frame;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        ThreadStack that = (ThreadStack)o;
        if (this.threadId != that.threadId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (int)(this.threadId ^ this.threadId >>> 32);
    }

    /**
     * Orders by ascending thread id, using the sign of the difference.
     */
    public int compareWith(ThreadStack that) {
        if (this.threadId - that.threadId > 0L) {
            return 1;
        }
        if (this.threadId - that.threadId < 0L) {
            return -1;
        }
        return 0;
    }

    /**
     * Layout read back by readFrom: a long id, an int count, then each entry written with the flag
     * false.
     */
    public void writeTo(DataOutput daos) throws IOException {
        daos.writeLong(this.threadId);
        daos.writeInt(this.frames.size());
        for (ThreadDump frame : this.frames) {
            frame.write(daos, false);
        }
    }

    /**
     * A negative count throws. The initial capacity is capped at 1024, so a large declared count
     * does not allocate before the entries are actually read.
     */
    public void readFrom(DataInput dis, ReadContext rc, int version) throws IOException {
        this.threadId = dis.readLong();
        int n = dis.readInt();
        if (n < 0) {
            throw new IOException("invalid frame count " + n);
        }
        this.frames = new ArrayList<ThreadDump>(Math.min(n, 1024));
        for (int i = 0; i < n; ++i) {
            ThreadDump frame = new ThreadDump();
            frame.read(dis, rc, version);
            this.frames.add(frame);
        }
    }

    @Override
    public int compareTo(Object o) {
        return this.compareWith((ThreadStack)o);
    }
}
