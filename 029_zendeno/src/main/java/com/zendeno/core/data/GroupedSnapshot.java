/*
 * Reads flag-prefixed sample groups from the reader and keeps only the non-empty ones in a list
 * that getFrames returns directly. Unlike the read-only sections, it reports isReadOnly false.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.SampleGroup;

import java.io.IOException;
import java.util.ArrayList;

public class GroupedSnapshot extends ProfilingData {
    private final ArrayList<SampleGroup> groups;

    public GroupedSnapshot() {
        this.groups = new ArrayList<SampleGroup>();
    }

    public ArrayList<SampleGroup> getFrames() {
        return this.groups;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        while (reader.readBoolean()) {
            final SampleGroup group = new SampleGroup();
            group.read(reader, proxyVersion);
            // Empty groups are still consumed from the stream but are dropped, so the list holds
            // only groups with content.
            if (!group.isEmpty()) {
                this.groups.add(group);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean hasResult() {
        return true;
    }
}
