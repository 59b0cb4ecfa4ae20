/*
 * Base for requests that write a list of keyed entries, each holding a long key and a collection
 * of LongFlagRequest items. write emits the entry count, then each entry as a long key, an int
 * item count and the items. Subclasses call super.write first and append their own fields after
 * it.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.recording.LongFlagRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CollectionRequest implements AgentSerializable {

    private List<Entry> entries = new ArrayList<Entry>();

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        dataOutput.writeInt(this.entries.size());

        // Entries are written in the order addEntry was called.
        for (Entry entry : entries) {
            entry.write(dataOutput, id);
        }

    }

    /**
     * The collection is stored as given, not copied, and must not be null, since Entry.write calls
     * size on it.
     */
    public void addEntry(long key, Collection<LongFlagRequest> bundleRequests) {
        this.entries.add(new Entry(key, bundleRequests));
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry implements AgentSerializable {
        long key;
        Collection<LongFlagRequest> items;

        public Entry(long id, Collection<LongFlagRequest> items) {
            this.key = id;
            this.items = items;
        }

        public long getKey() {
            return this.key;
        }

        public Collection<LongFlagRequest> getItems() {
            return this.items;
        }

        @Override
        public void read(AgentDataInput dataInput, int i) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(AgentDataOutput dataOutput, int id) throws IOException {
            // For example, key 7 with two items writes 7, then 2, then the two items.
            dataOutput.writeLong(key);
            dataOutput.writeInt(items.size());

            for (LongFlagRequest mapping : items) {
                mapping.write(dataOutput, id);
            }

        }
    }

}
