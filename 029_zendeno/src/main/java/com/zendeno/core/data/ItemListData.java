package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.data.ThreadValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of per-thread values (class node values), in thread order.
 */
public class ItemListData extends ProfilingData {

    private final List<ThreadValues.Entry> entries = new ArrayList<>();

    public ItemListData() {
    }

    public ItemListData(List<? extends ThreadValues.Entry> entries) {
        this.entries.addAll(entries);
    }

    public List<ThreadValues.Entry> getEntries() {
        return entries;
    }

    /**
     * Each entry (thread id, value) is preceded by true, and false ends the list.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        while (in.readBoolean()) {
            long threadId = in.readLong();
            long value = in.readLong();
            entries.add(new ThreadValues.Entry(threadId, value));
        }
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
