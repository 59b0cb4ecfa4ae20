package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap2.HeapItem;

import java.io.IOException;
import java.util.List;

/**
 * Builds a set of the given heap items (merged items stand for all their objects), plus every
 * object retained by the dominating items.
 */
public class ItemsDataSetRequest extends DataSetRequest {
    private final List<HeapItem> items;
    private final List<HeapItem> dominatingItems;

    public ItemsDataSetRequest(List<HeapItem> items, List<HeapItem> dominatingItems) {
        this.items = items;
        this.dominatingItems = dominatingItems;
    }

    public List<HeapItem> getItems() {
        return items;
    }

    public List<HeapItem> getDominatingItems() {
        return dominatingItems;
    }

    /**
     * The heap items are live objects of the analysis; this request is handed over in process and
     * never written.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
