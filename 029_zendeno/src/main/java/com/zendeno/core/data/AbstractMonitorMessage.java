package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ChunkVisitor;
import com.zendeno.core.heap2.HeapObject2;
import com.zendeno.core.heap2.MonitorEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for monitor messages; entries are kept in a capped list, and the context is read into the
 * given visitor.
 */
public abstract class AbstractMonitorMessage extends ProfilingData {

    protected ArrayList<HeapObject2> entries;

    protected final ChunkVisitor context;

    /**
     * The limit is read from a system property once, when the class is loaded, and defaults to
     * 500000.
     */
    private static int maxMonitorEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    protected AbstractMonitorMessage(ChunkVisitor context)
    {
        this.context = context;
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        // Each read replaces any previous entries instead of appending to them.
        entries = new ArrayList<HeapObject2>();
        readEntries(in, entries);
    }

    // Entries beyond the limit are still read from the stream but dropped
    protected final void readEntries(DataReader in, List<HeapObject2> entries) throws IOException {
        while (in.readBoolean()) {
            MonitorEntry entry = new MonitorEntry();
            entry.readFrom(in);
            if (entries.size() < maxMonitorEntries) {
                entries.add(entry);
            }
        }
    }

    protected final void readContext(DataReader in, int version) throws IOException {
        context.read(in, version, null);
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public boolean hasResult()
    {
        return true;
    }

    @Override
    public boolean isStreaming()
    {
        return true;
    }

    public boolean hasEntries()
    {
        return entries != null && !entries.isEmpty();
    }

    public ChunkVisitor getContext()
    {
        return context;
    }
}
