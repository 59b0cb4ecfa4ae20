/*
 * Declares what an aggregation view reports: its selected heap items, tree and table filter nodes,
 * aggregation level, and whether rows can expand, group or limit selection.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.view.aggregation.node.AllocationNode;

public interface AggregationContext {
    boolean isExpandable();
    HeapItem[] getSelectedObjects();
    AllocationNode getTreeFilter();
    boolean isSelectionLimited();
    AggregationSettings getAggregationLevel();
    AllocationNode getTableFilter();
    boolean isGroupable();
}
