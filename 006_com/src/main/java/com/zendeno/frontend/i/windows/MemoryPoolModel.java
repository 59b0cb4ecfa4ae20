/*
 * Feeds the memory pool combo in two groups: the Heap summary row followed by heap pools, then the
 * Non-Heap summary row followed by non-heap pools. entryCount marks where the heap group ends, so
 * new heap pools are inserted before the Non-Heap row, and isLastIndex uses it to close the heap
 * branch.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.MemoryStatistic;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MemoryPoolModel extends FeedModel
{
    /**
     * Number of rows in the heap group, counting the Heap row; it is also the insert index for the
     * next heap pool.
     */
    private int entryCount = 0;
    final MemoryPoolSelector selector;

    MemoryPoolModel(MemoryPoolSelector selector)
    {
        super(selector);
        this.selector = selector;
    }

    public void reset()
    {
        // Set to zero before super.reset(), which calls addDefaultItem and sets it back to 1.
        entryCount = 0;
        super.reset();
    }

    protected void addDefaultItem()
    {
        MemoryStatistic heapStatistic = selector.owner.getHeapStatistics();
        List items = getItems();
        items.add(new FeedEntry(heapStatistic, "Heap", true));
        items.add(new FeedEntry(heapStatistic.getTotals(), "Non-Heap", true));
        entryCount = 1;
        // One event covers both default rows, indices 0 and 1.
        fireIntervalAdded(this, 0, 1);
    }

    /**
     * Example: the Heap row plus two heap pools give entryCount 3, so index 2 closes the heap
     * branch, and the last row of the list closes the other branch.
     */
    protected boolean isLastIndex(int i)
    {
        // the last entry of the heap group also closes its tree branch
        return super.isLastIndex(i) || i==entryCount-1;
    }

    public void populate()
    {
        MemoryStatistic heapStatistic = selector.owner.getHeapStatistics();
        for (Iterator iterator = heapStatistic.getHeapMap().entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            // The count grows only when a pool is really inserted, so pools already listed do not
            // move the boundary. Example: with entryCount 1, a new pool goes to index 1, Non-Heap
            // moves to 2, and entryCount becomes 2.
            if (addItemIfAbsent((AbstractStatistic) entry.getValue(), (String) entry.getKey(), entryCount)) entryCount++;
        }

        for (Iterator iterator = heapStatistic.getNonHeapMap().entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Non-heap pools are appended at the end, after the Non-Heap row.
            addItemIfAbsent((AbstractStatistic) entry.getValue(), (String) entry.getKey(), getItems().size());
        }
    }
}
