/*
 * A timed response that carries a list of filter items and a count, and reports itself as both
 * sampled and traced.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.FilterItem;

import java.io.IOException;
import java.util.List;

public class EntryListData extends TimedResponse implements CountProvider {
    private List<FilterItem> entries;
    private int count;

    @Override
    public boolean isSampled() {
        return true;
    }

    @Override
    public boolean isTraced() {
        return true;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void read(AgentDataInput in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        // The list is parsed by ThreadSnapshotData.readThreadList, and the int count follows it in
        // the stream, so these two reads must stay in this order.
        entries = ThreadSnapshotData.readThreadList(in, modelVersion);
        count = in.readInt();
    }

    public List<FilterItem> getEntries() {
        return entries;
    }
}
