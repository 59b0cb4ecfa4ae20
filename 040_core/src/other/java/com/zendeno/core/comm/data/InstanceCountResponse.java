/*
 * Maintains a set of heap value records from a stream in which each record is preceded by a byte
 * of 1. Records with a positive instance count replace any equal entry, and records with a count
 * of zero or less remove it. The set is created once per object, so repeated reads update the same
 * set instead of rebuilding it.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.HeapValueRecord;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class InstanceCountResponse extends AgentCommand {
    private Set<HeapValueRecord> instanceCounts;

    public InstanceCountResponse() {
        this.instanceCounts = new HashSet<HeapValueRecord>();
    }

    public Set<HeapValueRecord> getInstanceCounts() {
        return instanceCounts;
    }

    /**
     * Any byte other than 1 ends the list. The record is removed before it is re-added because
     * HashSet.add keeps an existing equal element, which would drop the new counts.
     */
    protected static void readInstanceCounts(CommandReader in,
                                             Set<HeapValueRecord> instanceCounts) throws IOException {
        while (in.readByte() == 1) {
            HeapValueRecord record = new HeapValueRecord();
            record.read(in);

            instanceCounts.remove(record);

            if (record.getInstanceCount() > 0) {
                instanceCounts.add(record);
            }
        }
    }

    public void read(CommandReader in) throws IOException {
        super.read(in);
        readInstanceCounts(in, instanceCounts);
    }

    public boolean isTimed() {
        return false;
    }

    public boolean isCumulative() {
        return true;
    }
}
