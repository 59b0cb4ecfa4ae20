package com.zendeno.frontend.tree2;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

/**
 * Lets actions and menus query the view for its selection, aggregation level and detail nodes.
 */
public interface AggregationHost
{
    /**
     * Tells whether the host currently has data to show.
     */
    boolean hasContent();
    
    /**
     * @return an array of nodes that are currently selected
     */
    HeapItemClass[] getSelectedNodes();
    
    AllocationTreeNode getPrimaryDetail();
    
    boolean isExpandable();
    
    /**
     * @return the current level of aggregation
     */
    GroupingType getAggregationLevel();
    
    AllocationTreeNode getSecondaryDetail();
    
    boolean isMultiSelect();
    
    MonitorRecord getRootNode();
    
    NodeInfo getNodeInfo();
}
