/*
 * Reads a list of thread records, then the stack data that follows them, and collects the threads
 * into a set. When compaction is on, threads that report an end time pass through a bounded
 * collection sized by the zendeno.maxDeadThreads property (default 100000). Threads pushed out of
 * it are kept in compacted form only if zendeno.compactDeadThreads is set, and are dropped
 * otherwise. setTimeout applies one timeout to every collected thread.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.StackInfo;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.util.collections.BoundedCollection;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DeadThreadData extends ProfilingData {
    private static final int dumpLimit = Integer.getInteger("zendeno.maxDeadThreads", 100000);
    private static final boolean compactDeadThreads = Boolean.getBoolean("zendeno.compactDeadThreads");
    private Set<ThreadInfo2> deadThreads;
    private StackInfo[] threadCallData;
    private final boolean compact;

    public DeadThreadData(boolean shouldCompact) {
        this.compact = shouldCompact;
        this.deadThreads = new HashSet<>();
    }

    /**
     * Builds an already filled instance from a copy of the given collection, with an empty stack
     * array.
     */
    public DeadThreadData(Collection<ThreadInfo2> someDeadThreads) {
        this.deadThreads = new HashSet<>(someDeadThreads);
        this.threadCallData = new StackInfo[0];
        this.compact = true;
    }

    public Set<ThreadInfo2> getDeadThreads() {
        return this.deadThreads;
    }

    @Override
    public void read(AgentEvent ois, int protocolVersion) throws IOException {
        super.read(ois, protocolVersion);
        // With compaction off no bounded collection exists, so every thread read goes straight
        // into the set.
        BoundedCollection<ThreadInfo2> compactMap = this.compact ? new BoundedCollection<>(dumpLimit) : null;

        // Each record is preceded by a marker byte, and any value other than 1 ends the list.
        while(ois.readByte() == 1) {
            ThreadInfo2 info = new ThreadInfo2();
            info.read(ois, protocolVersion);
            // Threads with an end time of zero or less bypass the bound and are always kept in
            // full.
            if (compactMap != null && info.getThreadEndTime() > 0L) {
                // ended threads are held in a bounded collection; evicted ones are kept only in compacted form
                ThreadInfo2 previous = (ThreadInfo2)compactMap.addEvicting(info);
                if (compactDeadThreads && previous != null) {
                    previous.compact();
                    this.deadThreads.add(previous);
                }
            } else {
                this.deadThreads.add(info);
            }
        }

        // Threads still held by the bounded collection at the end are added uncompacted.
        if (compactMap != null) {
            this.deadThreads.addAll(compactMap);
        }

        // The stack block follows the last thread record and is read with the same layout that
        // ProfilingData2 uses.
        this.threadCallData = ProfilingData2.readStackInfos(ois, protocolVersion);
    }

    public StackInfo[] getThreadCallData() {
        return this.threadCallData;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    /**
     * Every thread currently in the set receives the same timeout, including compacted ones.
     */
    public void setTimeout(long aTimeout) {
        for (ThreadInfo threadInfo : this.deadThreads) {
            ((ThreadInfo2)threadInfo).setTimeout(aTimeout);
        }

    }
}
