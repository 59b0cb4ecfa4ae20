/*
 * Base for read-only streaming messages that carry a list of timed profile events plus a call-tree
 * context given at construction. read always starts a fresh list and fills it from the stream, and
 * subclasses call readContext afterwards to fill that same CallTree object in place rather than
 * replacing it.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.TimedNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMonitorMessage extends ProfilingData {

    protected ArrayList<ProfileEvent> entries;

    protected final CallTree context;

    /**
     * Cap on kept entries, from the zendeno.maxMonitorEntries system property, 500000 when unset;
     * it is read once, when the class loads.
     */
    private static int maxMonitorEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    protected AbstractMonitorMessage(CallTree context)
    {
        this.context = context;
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        entries = new ArrayList<ProfileEvent>();
        readEntries(in, entries);
    }

    // Entries beyond the limit are still read from the stream but dropped
    protected final void readEntries(DataReader in, List<ProfileEvent> entries) throws IOException {
        // A true boolean precedes each entry and false ends the list; parsing every entry, kept or
        // not, leaves the stream positioned for whatever the caller reads next.
        while (in.readBoolean()) {
            TimedNode entry = new TimedNode();
            entry.readFrom(in);
            if (entries.size() < maxMonitorEntries) {
                entries.add(entry);
            }
        }
    }

    protected final void readContext(DataReader in, int version) throws IOException {
        context.readFrom(in, version, null);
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
        // False both before read has run and when the stream sent no entries.
        return entries != null && !entries.isEmpty();
    }

    public CallTree getContext()
    {
        return context;
    }
}
