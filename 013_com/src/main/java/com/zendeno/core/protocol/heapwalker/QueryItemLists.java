package com.zendeno.core.protocol.heapwalker;

import com.zendeno.core.heap.QueryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists of heap walker query items as the requests keep them.
 */
public final class QueryItemLists {

    private QueryItemLists() {
    }

    /**
     * A copy the request owns, so later changes to the caller's list do not reach it.
     */
    public static List<QueryItem> copyOf(List<QueryItem> items) {
        return new ArrayList<QueryItem>(items);
    }
}
