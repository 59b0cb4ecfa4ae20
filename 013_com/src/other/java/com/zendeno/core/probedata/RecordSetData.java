/*
 * Base for record-based probe data: holds a store shared with subclasses and the monitor records
 * read from a flag-terminated stream, up to a capped number. All such data counts as timed,
 * aggregated and recorded.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.model.DefaultMonitorRecord;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.model.RecordStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class RecordSetData extends ProbeData
{
    protected final RecordStore store;
    protected ArrayList<MonitorRecord> records;

    /**
     * The cap comes from a system property read once when the class loads, and defaults to 500000.
     */
    private static int maxMonitorEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    protected RecordSetData(RecordStore store)
    {
        this.store = store;
    }

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        // Each read starts a new list that replaces the previous one.
        records = new ArrayList<MonitorRecord>();
        readRecords(in, records);
    }

    protected final void readRecords(AgentDataInput in, List<MonitorRecord> records) throws IOException
    {
        while (in.readBoolean())
        {
            DefaultMonitorRecord record = new DefaultMonitorRecord();
            record.read(in);
            // Records past the cap are still read, which keeps the stream aligned, but they are
            // discarded. Example: with a cap of 500000 and 600000 records sent, the first 500000
            // are kept.
            if (records.size() < maxMonitorEntries) records.add(record);
        }
    }

    protected final void readStore(final AgentDataInput in, int version) throws IOException
    {
        // Passes null where snapshot reading passes a string holder.
        store.read(in, version, null);
    }

    @Override
    public boolean isTimed()
    {
        return true;
    }

    @Override
    public boolean isAggregated()
    {
        return true;
    }


    @Override
    public boolean isRecorded()
    {
        return true;
    }

    public boolean hasRecords()
    {
        // False before any read and for an empty read.
        return records != null && !records.isEmpty();
    }

    public RecordStore getStore()
    {
        return store;
    }
}
