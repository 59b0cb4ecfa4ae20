/*
 * Base for responses that carry a list of monitor events. readFrom replaces entries with a new
 * list and reads events while a true marker precedes each one, keeping at most maxEntries of them.
 * Subclasses can call readBody to fill the owner from the stream.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.MonitorEvent;
import com.zendeno.core.model.MonitorTreeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProfilingMessage extends CommandResponse {
    /**
     * Read once from the system property zendeno.maxMonitorEntries. It defaults to 500000 when the
     * property is unset or not an integer.
     */
    private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);
    protected final MonitorTreeInfo owner;
    protected ArrayList<ProfileEvent> entries;

    protected ProfilingMessage(MonitorTreeInfo owner) {
        this.owner = owner;
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        entries = new ArrayList<ProfileEvent>();
        readEntries(iStream, entries);
    }

    protected final void readEntries(ProtocolInputStream iStream, List<ProfileEvent> list) throws IOException {
        while (iStream.readBoolean()) {
            MonitorEvent entry = new MonitorEvent();
            entry.readFrom(iStream);
            // Events past the limit are still read, so the stream stays aligned, but they are
            // dropped. For example, with a limit of 2 and 3 events, the third is read and
            // discarded.
            if (list.size() < maxEntries) {
                list.add(entry);
            }
        }
    }

    protected final void readBody(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        owner.readFrom(iStream, protocolVersion, null);
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isSnapshot() {
        return true;
    }

    @Override
    public boolean isFlagged() {
        return true;
    }

    public boolean hasEntries() {
        // False before readFrom has run, when entries is null, and for an empty list.
        return entries != null && !entries.isEmpty();
    }

    public MonitorTreeInfo getOwner() {
        return owner;
    }
}
