/*
 * A timestamped set of per-thread dumps that can be built in memory, read from or written to a
 * binary stream, and searched by thread id. Reading and writing go through the stream constructor
 * and write, which each handle the list of ThreadDump2 records in order.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ThreadDump extends TimedEntry {
    private List<ThreadDump2> threads = new ArrayList<ThreadDump2>();

    public ThreadDump(long l, List<ThreadDump2> threads) {
        this(l);
        this.threads = threads;
    }

    public ThreadDump(long timestamp) {
        super(timestamp);
    }

    /**
     * Reads a long timestamp, then a UTF name only when version is at least 67, then an int count
     * followed by that many ThreadDump2 records.
     */
    ThreadDump(DataInput dataInput, ReadContext readContext, int version) throws IOException {
        this.timestamp = dataInput.readLong();
        if (version >= 67) {
            this.name = dataInput.readUTF();
        }
        int n2 = dataInput.readInt();
        this.threads = new ArrayList<ThreadDump2>(n2);
        for (int i = 0; i < n2; ++i) {
            ThreadDump2 threadDump2 = new ThreadDump2();
            threadDump2.read(dataInput, readContext, version);
            this.threads.add(threadDump2);
        }
    }

    public List<ThreadDump2> getThreads() {
        return this.threads;
    }

    /**
     * Linear scan that returns the first thread with a matching id, or null when there is none.
     */
    public ThreadDump2 findThread(long id) {
        Iterator<ThreadDump2> iterator = this.threads.iterator();
        while (iterator.hasNext()) {
            ThreadDump2 threadDump2 = iterator.next();
            if (threadDump2.getThreadId() != id) continue;
            return threadDump2;
        }
        return null;
    }

    @Override
    public void write(DataOutput dataOutput) throws IOException {
        // Writes a leading byte 1 that the stream constructor does not read, since it starts at
        // the timestamp. The name is always written, and writeUTF throws NullPointerException when
        // it is null.
        dataOutput.writeByte(1);
        dataOutput.writeLong(this.timestamp);
        dataOutput.writeUTF(this.name);
        dataOutput.writeInt(this.threads.size());
        for (ThreadDump2 threadDump2 : this.threads) {
            threadDump2.write(dataOutput, false);
        }
    }
}
