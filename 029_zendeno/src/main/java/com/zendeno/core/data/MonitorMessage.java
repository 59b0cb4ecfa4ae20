package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ChunkVisitor;
import com.zendeno.core.heap2.HeapObject2;
import com.zendeno.core.heap2.ObjectGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Monitor entries plus a limit, truncated and complete flags; entries can be merged into groups.
 */
public class MonitorMessage extends AbstractMonitorMessage {

    private long limit;
    private boolean truncated;
    private boolean complete;
    private List<HeapObject2> mergedEntries;

    public MonitorMessage(ChunkVisitor context)
    {
        super(context);
    }

    public MonitorMessage(ChunkVisitor context, ArrayList<HeapObject2>entries)
    {
        this(context);
        this.entries = entries;
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        // The context and trailing fields follow the entry list in the stream, so this order must
        // match the sender.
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
        // A limit of -1 means no limit was applied.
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

    public ArrayList<HeapObject2> getEntries()
    {
        return entries;
    }

    /**
     * Computed once and cached, so entries changed after the first call are not reflected.
     */
    public List<HeapObject2> getMergedEntries()
    {
        if (mergedEntries == null) {
            List<HeapObject2> monitorEntries = new ArrayList<HeapObject2>();
            HashMap<HeapObject2, ObjectGroup> lookup = new HashMap<HeapObject2, ObjectGroup>();
            for (HeapObject2 monitorEntry : entries) {
                ObjectGroup objectGroup = findMergeTarget(monitorEntry, lookup);
                if (objectGroup != null) {
                    // the first duplicate replaces the primary entry with its group
                    if (objectGroup.getOthers().isEmpty()) {
                        // The group takes the position at the end of the list, not the primary
                        // entry's original position.
                        monitorEntries.remove(objectGroup.getPrimary());
                        monitorEntries.add(objectGroup);
                    }
                    objectGroup.add(monitorEntry);
                } else {
                    monitorEntries.add(monitorEntry);
                }
            }
            this.mergedEntries = monitorEntries;
        }
        return mergedEntries;
    }

    /**
     * Uses ObjectGroup equality as the merge key; the first entry for a key is registered as its
     * group and null is returned.
     */
    private ObjectGroup findMergeTarget(HeapObject2 monitorEntry, HashMap<HeapObject2, ObjectGroup> lookup)
    {
        ObjectGroup grouperEntry = new ObjectGroup(monitorEntry, context);
        ObjectGroup objectGroup = lookup.get(grouperEntry);
        if (objectGroup != null) {
            return objectGroup;
        }
        lookup.put(grouperEntry, grouperEntry);

        return null;
    }
}
