/*
 * Builds a set of thread records from a tag-prefixed stream, routing ended threads through a
 * BoundedCollection in compact mode, and carries over threads and dead-thread ids from the
 * previous snapshot passed to its constructor. After the records come thread dumps in the layout
 * TelemetryData reads.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.util.collections.BoundedCollection;
import com.zendeno.core.util.primitive.sets.LongHashSet;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ThreadData extends ProfilingData {
    /**
     * Size for the bounded collection used in compact mode, from a system property with a default
     * of 100000; the next property, false unless set, decides whether records returned on eviction
     * are kept in cleared form.
     */
    private static final int maxDeadThreads = Integer.getInteger("zendeno.maxDeadThreads", 100000);
    private static final boolean compactDeadThreads = Boolean.getBoolean("zendeno.compactDeadThreads");
    private final boolean compact;
    /**
     * The previous snapshot's own set, held by reference.
     */
    private final Set<ThreadRecord> previousThreads;
    private Set<ThreadRecord> threads;
    /**
     * Seeded from the previous snapshot's set, so ids carry forward across snapshots.
     */
    private final LongSet deadThreadCounter;
    private TimelineMarker[] threadDumps;

    public ThreadData(final boolean compact, final ThreadData threadData) {
        this.compact = compact;
        this.threads = new HashSet<ThreadRecord>();
        if (threadData != null) {
            this.deadThreadCounter = new LongHashSet(threadData.deadThreadCounter);
            this.previousThreads = threadData.getThreads();
        }
        else {
            this.deadThreadCounter = new LongHashSet();
            this.previousThreads = null;
        }
    }

    public ThreadData(final Collection<ThreadRecord> collection) {
        this.threads = new HashSet<ThreadRecord>(collection);
        this.threadDumps = new TimelineMarker[0];
        this.deadThreadCounter = new LongHashSet();
        this.previousThreads = null;
        this.compact = true;
    }

    public Set<ThreadRecord> getThreads() {
        return this.threads;
    }

    public LongSet getDeadThreadCounter() {
        return this.deadThreadCounter;
    }

    @Override
    public void read(final AgentEvent agentEvent, final int n) throws IOException {
        // Only compact mode routes ended threads through the bounded collection; without it every
        // record goes straight into threads.
        final BoundedCollection<ThreadRecord> threadMerger = this.compact ? new BoundedCollection<>(ThreadData.maxDeadThreads) : null;
        byte b;
        // tag 1 is a thread record, any other non-zero tag carries a long for the counter, 0 ends the list
        while ((b = agentEvent.readByte()) != 0) {
            if (b == 1) {
                final ThreadRecord threadRecord = new ThreadRecord();
                threadRecord.readFrom(agentEvent, n);
                // A record with a positive end time counts as ended; others are added directly.
                if (threadMerger != null && threadRecord.getThreadEndTime() > 0L) {
                    final ThreadRecord evicted = threadMerger.addEvicting(threadRecord);
                    // Whatever addEvicting returns is dropped unless the compact-dead-threads
                    // property is set, in which case it is cleared and kept.
                    if (!ThreadData.compactDeadThreads || evicted == null) {
                        continue;
                    }
                    evicted.clear();
                    this.threads.add(evicted);
                }
                else {
                    this.threads.add(threadRecord);
                }
            }
            else {
                this.deadThreadCounter.add(agentEvent.readLong());
            }
        }
        // Records still held by the bounded collection join the set only after the stream ends.
        if (threadMerger != null) {
            this.threads.addAll(threadMerger);
        }
        // Previous threads missing from this snapshot are re-added without their states;
        // membership depends on ThreadRecord equality.
        if (this.previousThreads != null) {
            for (final ThreadRecord previous : this.previousThreads) {
                if (!this.threads.contains(previous)) {
                    this.threads.add(previous.withoutStates());
                }
            }
        }
        this.threadDumps = TelemetryData.readThreadDumps(agentEvent, n);
    }

    public TimelineMarker[] getThreadDumps() {
        return this.threadDumps;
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
     * Shifts the times of every record in the current set, including ones carried over.
     */
    public void applyTimestamp(final long n) {
        final Iterator<ThreadRecord> iterator = this.threads.iterator();
        while (iterator.hasNext()) {
            iterator.next().shiftTimes(n);
        }
    }
}
