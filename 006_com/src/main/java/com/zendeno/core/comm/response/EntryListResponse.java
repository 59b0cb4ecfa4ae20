/*
 * Holds a count and a list of integer pairs read from the stream. read appends to the list given
 * to the constructor, not to a fresh one.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntryListResponse extends ProfilingData {
    private List entries = new ArrayList();
    private int count;

    public EntryListResponse(List entries, int count) {
        this.entries = entries;
        this.count = count;
    }

    public List getEntries() {
        return entries;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        // The count is read before the pairs but does not bound the loop; pairs keep coming while
        // the marker byte is 1.
        count = in.readInt();

        while (in.readByte() == 1) {
            // Java evaluates arguments left to right, so the first int read becomes the pair's
            // first value.
            IntPair pair = new IntPair(in.readInt(), in.readInt());
            entries.add(pair);
        }
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
