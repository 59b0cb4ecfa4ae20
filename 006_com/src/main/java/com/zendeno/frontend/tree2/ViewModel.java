/*
 * An abstract AggregationHost with empty defaults in which every query returns false or null.
 * Subclasses override only what they support, so callers must handle null from the selection,
 * detail, level, root and node-info getters.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

public abstract class ViewModel implements AggregationHost
{
    @Override
    public boolean hasContent()
    {
        return false;
    }

    @Override
    public HeapItemClass[] getSelectedNodes()
    {
        // This returns null rather than an empty array, so callers must check before iterating.
        return null;
    }

    @Override
    public AllocationTreeNode getPrimaryDetail()
    {
        return null;
    }

    @Override
    public boolean isExpandable()
    {
        return false;
    }

    @Override
    public GroupingType getAggregationLevel()
    {
        return null;
    }

    @Override
    public AllocationTreeNode getSecondaryDetail()
    {
        return null;
    }

    @Override
    public boolean isMultiSelect()
    {
        return false;
    }

    @Override
    public MonitorRecord getRootNode()
    {
        return null;
    }

    @Override
    public NodeInfo getNodeInfo()
    {
        return null;
    }
}
