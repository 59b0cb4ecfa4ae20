/*
 * Reads a set of class heap statistics after the base response header and reports itself as live,
 * non-summary data. The static readEntries routine merges records into any given set.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractSetResponse extends Response {

    private Set<ClassHeapStats> entries = new HashSet<ClassHeapStats>();

    public Set<ClassHeapStats> getEntries() {
        return entries;
    }

    protected static void readEntries(DataReader input, Set<ClassHeapStats> result) throws IOException {
        while (input.readByte() == 1) {
            ClassHeapStats stats = new ClassHeapStats();
            stats.readFrom(input);
            // The equal earlier record is removed first, so a new record replaces it. A record
            // with zero instances therefore deletes the class from the set.
            result.remove(stats);
            // only classes with instances are kept
            if (stats.getInstanceCount() > 0) {
                result.add(stats);
            }
        }
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        readEntries(input, entries);
    }

    public boolean isSummary() {
        return false;
    }

    public boolean isLive() {
        return true;
    }

}
