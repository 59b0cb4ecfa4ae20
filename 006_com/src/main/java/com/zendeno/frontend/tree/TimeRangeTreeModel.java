/*
 * Tree model with an empty root that also carries a time range (start, end and granularity, all 0
 * by default) and a link back to its view config. SortableTreeTable reads these values, divided by
 * getDivisor, to configure its bar renderer.
 */
package com.zendeno.frontend.tree;

import com.zendeno.frontend.d.b.panels.CallTree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TimeRangeTreeModel extends DefaultTreeModel
{
    private AbstractSortableTreeTable config;

    private long rangeStart = 0;
    private long rangeEnd = 0;
    private long granularity = 0;

    public TimeRangeTreeModel(AbstractSortableTreeTable config)
    {
        super(new DefaultMutableTreeNode());
        this.config = config;
    }

    public AbstractSortableTreeTable getConfig()
    {
        return config;
    }

    public long getRangeStart()
    {
        return rangeStart;
    }

    public void setRangeStart(long rangeStart)
    {
        this.rangeStart = rangeStart;
    }

    public long getRangeEnd()
    {
        return rangeEnd;
    }

    public void setRangeEnd(long rangeEnd)
    {
        this.rangeEnd = rangeEnd;
    }

    public long getGranularity()
    {
        return granularity;
    }

    public void setGranularity(long granularity)
    {
        this.granularity = granularity;
    }

    /**
     * Copies only the three range values; the tree nodes and config stay as they are.
     */
    public void copyFrom(TimeRangeTreeModel source)
    {
        rangeStart = source.rangeStart;
        rangeEnd = source.rangeEnd;
        granularity = source.granularity;
    }

    public CallTree getMode()
    {
        // Fixed to TIME here; SortableTreeTable builds its bar renderer with it.
        return CallTree.TIME;
    }

    public int getDivisor()
    {
        // With 1, the range values reach the renderer unscaled.
        return 1;
    }
}
