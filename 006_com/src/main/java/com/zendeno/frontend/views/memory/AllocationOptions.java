package com.zendeno.frontend.views.memory;

/**
 * Implemented by call tree views that show allocation data, so their nodes and sizers can ask
 * which counts the view carries.
 */
public interface AllocationOptions {

    /**
     * True when the view shows allocations rather than plain call data.
     */
    boolean isAllocationView();

    /**
     * True when the nodes carry allocation counts.
     */
    boolean hasAllocationCounts();

    /**
     * True when a node's count includes the counts of its hidden children, which the node then
     * subtracts to show its own share.
     */
    boolean hasInlineCounts();
}
