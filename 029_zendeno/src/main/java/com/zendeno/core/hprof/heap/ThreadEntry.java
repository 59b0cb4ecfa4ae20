/*
 * Extends ThreadRecord with a thread index and a compact binary form. writeTo emits a long start
 * time, UTF thread name, UTF group name and int index, and readFrom reads them in the same order,
 * filling parentName, states and samples with defaults.
 */
package com.zendeno.core.hprof.heap;

import com.zendeno.core.heap2.ThreadRecord;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ThreadEntry extends ThreadRecord {

    private int threadIndex;

    public ThreadEntry(long startTime, String threadName, String groupName, int threadIndex) {
        super(startTime, threadName, groupName, false);
        this.threadIndex = threadIndex;
    }

    public ThreadEntry() {
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    /**
     * Returns this, so a new entry can be read and used in one expression.
     */
    public ThreadEntry readFrom(DataInput in) throws IOException {
        startTime = in.readLong();
        threadName = in.readUTF();
        groupName = in.readUTF();
        threadIndex = in.readInt();
        parentName = "";
        states = DEFAULT_STATES;
        samples = DEFAULT_SAMPLES;
        return this;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(startTime);
        out.writeUTF(threadName);
        out.writeUTF(groupName);
        out.writeInt(threadIndex);
    }

}
