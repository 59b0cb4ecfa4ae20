/*
 * Abstract base for batches of timestamped entries, each holding a list of M. write sends the
 * entry count and then each Entry. An Entry writes its timestamp, its method count and each M
 * through M.write. Subclasses call super.write first and append their own fields after this block.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class EntryBatch implements CommandArgs {
    
    /**
     * Entry keeps the caller's methods list as given, and write needs that list to be non-null.
     */
    public static class Entry implements CommandArgs {

        long timestamp;
        List<com.zendeno.core.comm.C.M> methods;

        public Entry(long timestamp, List<com.zendeno.core.comm.C.M> methods) {
            this.timestamp = timestamp;
            this.methods = methods;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<com.zendeno.core.comm.C.M> getMethods() {
            return methods;
        }

        public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
            throw new UnsupportedOperationException();
        }

        public void write(CommandWriter dataOutput) throws IOException {
            // The timestamp goes ahead of the method count, so a reader must take the long before
            // the int.
            dataOutput.writeLong(timestamp);
            dataOutput.writeInt(methods.size());
            for (com.zendeno.core.comm.C.M method : methods) {
                method.write(dataOutput);
            }

        }

    }

    /**
     * Kept in insertion order, which is also the order write sends.
     */
    private List<Entry> entries = new ArrayList<Entry>();

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * With no entries added, this writes only the int 0.
     */
    public void write(CommandWriter dataOutput) throws IOException {
        dataOutput.writeInt(entries.size());
        for (Entry entry : entries) {
            entry.write(dataOutput);
        }
    }

    /**
     * Each call adds one Entry at the end. Two calls with one and three methods write 2, then
     * (timestamp, 1, M) and (timestamp, 3, M, M, M).
     */
    public void addEntry(long timeStamp, List<com.zendeno.core.comm.C.M> methods) {
        entries.add(new Entry(timeStamp, methods));
    }

    /**
     * Returns the live list, so entries a caller adds or removes through it change what write
     * sends.
     */
    public List<Entry> getEntries() {
        return entries;
    }
    
}
