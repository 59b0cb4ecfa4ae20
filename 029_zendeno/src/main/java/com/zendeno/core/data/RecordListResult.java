/*
 * Result holding heap items with a sort type and a completeness flag, or a failure cause.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.SortType;

import java.util.Collections;
import java.util.List;

public class RecordListResult extends FailedData {

    private List<HeapItem> items;

    private SortType summary;

    private boolean complete;


    public RecordListResult(List<HeapItem> items, SortType summary, boolean complete) {
        this.items = items;
        this.summary = summary;
        this.complete = complete;
    }


    /**
     * On failure the items are an empty list and summary is null.
     */
    public RecordListResult(Throwable ex) {
        super(ex);
        items = Collections.emptyList();
    }


    /**
     * List.getFirst throws when the list is empty, as it is after a failure.
     */
    public HeapItem getFirstItem() {
        return items.getFirst();
    }


    public List<HeapItem> getItems() {
        return items;
    }


    public SortType getSummary() {
        return summary;
    }


    public boolean isComplete() {
        return complete;
    }
}
