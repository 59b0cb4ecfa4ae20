/*
 * Reply to a heap dump request carrying the request id and a list of HeapItem, kept as given and
 * returned as is.
 */
package com.zendeno.core.b.f.messages;

import com.zendeno.core.heap2.HeapItem;

import java.util.List;

public class ItemListResponse extends HeapDumpMessage {
    private List<HeapItem> items;

    public ItemListResponse(int requestId, List<HeapItem> items) {
        super(requestId);

        this.items = items;
    }

    public List<HeapItem> getItems() {
        return items;
    }
}
