/*
 * Write-only message that holds an ordered list of key-to-collection entries. Subclasses call
 * super.write first and then append their own fields, so the list always leads the stream. read is
 * unsupported.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractListMessage implements Message {
    private List entries = new ArrayList();

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        // Writes the entry count, then each LongCollectionEntry in insertion order.
        out.writeInt(entries.size());
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            LongCollectionEntry entry = (LongCollectionEntry) iterator.next();
            entry.write(out, version);
        }
    }

    public void addEntry(long l, Collection values) {
        entries.add(new LongCollectionEntry(l, values));
    }

    /**
     * Returns the live list, so changes made through it are also written.
     */
    public List getEntries() {
        return entries;
    }
}
