package com.zendeno.core.b.f.messages;

import com.zendeno.core.heap2.HeapDumpItem;

import java.util.List;

/**
 * Response carrying the heap dump items for a request id.
 */
public class ItemListResponse extends HeapDumpMessage {
    private List<HeapDumpItem> items;

    public ItemListResponse(int requestId, List<HeapDumpItem> items) {
        super(requestId);

        this.items = items;
    }

    public List<HeapDumpItem> getItems() {
        return items;
    }
}
