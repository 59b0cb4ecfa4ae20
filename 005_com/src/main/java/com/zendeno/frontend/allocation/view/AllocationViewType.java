/*
 * Defines the three allocation view kinds. Each label is looked up from HeapWalkerMessages once,
 * when the enum is initialized, and toString returns that label instead of the constant name.
 */
package com.zendeno.frontend.allocation.view;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public enum AllocationViewType {

    CUMULATED_TREE(HeapWalkerMessages.getString("allocations.view.type.cumulated.tree")),
    TREE(HeapWalkerMessages.getString("allocations.view.type.tree")),
    HOTSPOTS(HeapWalkerMessages.getString("allocations.view.type.hotspots"));

    private final String label;

    private AllocationViewType(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }
}
