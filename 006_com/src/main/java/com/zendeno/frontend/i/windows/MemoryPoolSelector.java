/*
 * Ties the feed panel to memory pools: supplies a MemoryPoolModel and the label text, and passes
 * each selection change to the owning HeapStatisticsPage.
 */
package com.zendeno.frontend.i.windows;

import java.awt.event.ActionListener;

public class MemoryPoolSelector extends DataFeedPanel implements ActionListener
{
    HeapStatisticsPage owner;

    public MemoryPoolSelector(HeapStatisticsPage owner)
    {
        this.owner = owner;
    }

    protected FeedModel createModel()
    {
        return new MemoryPoolModel(this);
    }

    protected void onSelectionChanged()
    {
        owner.applyPoolSelection();
    }

    protected String getLabelText()
    {
        return "Memory pool:";
    }
}
