package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.SummaryTreeModel;

/**
 * Base class for tree models of object set views that use the size statistics mode.
 */
public abstract class SizeSortedTreeView extends SummaryTreeModel
{
    /**
     * The root is created in the constructor, so subclasses must build createRoot from state that
     * exists before their own fields are assigned.
     */
    public SizeSortedTreeView(ObjectSetTreeView view)
    {
        super(view);
        setRoot(createRoot());
    }

    protected abstract ObjectTreeNode createRoot();

    /**
     * Fixed to size mode and detailed output; these models never switch to another statistics
     * unit.
     */
    @Override
    public StatisticsUnit getMode()
    {
        return StatisticsUnit.SIZE;
    }

    @Override
    public boolean isDetailed()
    {
        return true;
    }
}
