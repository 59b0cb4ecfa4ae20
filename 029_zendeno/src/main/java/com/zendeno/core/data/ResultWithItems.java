/*
 * Base for results carrying heap items; the failure constructor puts in an empty list.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.HeapItem;

import java.util.Collections;
import java.util.List;

/**
 * Contains a list of results, e.g. allocations.
 */
public abstract class ResultWithItems extends FailedData {

    private List<HeapItem> items;


    /**
     * The list is stored as given, so a null list stays null.
     */
    public ResultWithItems(List<HeapItem> items) {
        this.items = items;
    }


    protected ResultWithItems(Throwable cause) {
        super(cause);
        items = Collections.emptyList();
    }


    public List<HeapItem> getItems() {
        return items;
    }
}
