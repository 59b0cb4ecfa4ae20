/*
 * Decodes a boolean-terminated stream of MonitorEntry records after the base command fields,
 * keeping at most maxMonitorEntries of them. Every entry read by one instance shares the idMapper
 * and idCache fields, so subclasses calling readEntries reuse that state.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.collections.refs.ObjectRef;
import com.zendeno.core.util.collections.refs.ObjectRefImpl;
import com.zendeno.core.heap.MonitorEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorData extends AgentCommand
{
    protected ArrayList<MonitorEntry> monitorEntries;
    private ObjectRef idMapper = new ObjectRefImpl();
    private Map<ObjectRef, ObjectRef> idCache = new HashMap<ObjectRef, ObjectRef>();
    /**
     * Taken from the system property zendeno.maxMonitorEntries, default 500000, once when the
     * class loads.
     */
    private static int maxMonitorEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    public ArrayList<MonitorEntry> getMonitorEntries()
    {
        return monitorEntries;
    }

    public void read(CommandReader reader)
        throws IOException
    {
        super.read(reader);
        // Each read starts a fresh list, replacing any earlier one.
        monitorEntries = new ArrayList<MonitorEntry>();
        readEntries(reader, monitorEntries);
    }

    protected final void readEntries(CommandReader reader, List<MonitorEntry> entries) throws IOException
    {
        while (reader.readBoolean())
        {
            MonitorEntry entry = new MonitorEntry();
            entry.read(reader, idMapper, idCache);
            // Entries past the cap are still read so the stream stays aligned, then dropped.
            if (entries.size() < maxMonitorEntries)
                entries.add(entry);
        }
    }

    public boolean isMonitorData()
    {
        return true;
    }

    public boolean isUnbounded()
    {
        return false;
    }

    public boolean isLocal()
    {
        return false;
    }
}
