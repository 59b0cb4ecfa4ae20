/*
 * Monitor message that, after the entries, reads its call-tree context, an entry limit where -1
 * means none, a truncated flag and a complete flag. getMergedEntries groups entries that
 * MergedNode treats as equal within the context, and caches the grouped list on the first call.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.MergedNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitorMessage extends AbstractMonitorMessage {

    private long limit;
    private boolean truncated;
    private boolean complete;
    private List<ProfileEvent> mergedEntries;

    public MonitorMessage(CallTree context)
    {
        super(context);
    }

    public MonitorMessage(CallTree context, ArrayList<ProfileEvent>entries)
    {
        this(context);
        // The list is stored as given, and getMergedEntries caches its first result, so later
        // changes to the list don't reach an already built merged view.
        this.entries = entries;
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        super.read(in, version);
        readContext(in, version);
        limit = in.readLong();
        truncated = in.readBoolean();
        complete = in.readBoolean();
    }

    public boolean isComplete()
    {
        return complete;
    }

    public boolean hasLimit()
    {
        return limit != -1;
    }

    public long getLimit()
    {
        return limit;
    }

    public boolean isTruncated()
    {
        return truncated;
    }

    public ArrayList<ProfileEvent> getEntries()
    {
        return entries;
    }

    public List<ProfileEvent> getMergedEntries()
    {
        if (mergedEntries == null) {
            List<ProfileEvent> monitorEntries = new ArrayList<ProfileEvent>();
            HashMap<ProfileEvent, MergedNode> lookup = new HashMap<ProfileEvent, MergedNode>();
            for (ProfileEvent monitorEntry : entries) {
                // Example: entries A, B, A2, where A2 matches A: A and B are added, then A2 finds
                // A's group, which replaces A and goes to the end, giving B followed by a group
                // headed by A that holds A2.
                MergedNode objectGroup = findMergeTarget(monitorEntry, lookup);
                if (objectGroup != null) {
                    // the first duplicate replaces the primary entry with its group
                    if (objectGroup.getMerged().isEmpty()) {
                        monitorEntries.remove(objectGroup.getHead());
                        monitorEntries.add(objectGroup);
                    }
                    objectGroup.addMerged(monitorEntry);
                } else {
                    monitorEntries.add(monitorEntry);
                }
            }
            this.mergedEntries = monitorEntries;
        }
        return mergedEntries;
    }

    private MergedNode findMergeTarget(ProfileEvent monitorEntry, HashMap<ProfileEvent, MergedNode> lookup)
    {
        // A new wrapper is built for each entry and used as the map key, so grouping rests on
        // MergedNode's equals and hashCode; the first wrapper stored for a key becomes that key's
        // group.
        MergedNode grouperEntry = new MergedNode(monitorEntry, context);
        MergedNode objectGroup = lookup.get(grouperEntry);
        if (objectGroup != null) {
            return objectGroup;
        }
        lookup.put(grouperEntry, grouperEntry);

        return null;
    }
}
