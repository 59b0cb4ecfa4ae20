/*
 * Feeds the GC type combo: one summary row for the summed GC statistic, then one row per collector
 * in the order the collector map iterates.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.GcCollectorStatistic;

import java.util.Iterator;
import java.util.Map;

class GcTypeModel extends FeedModel
{
    final GcTypeSelector selector;

    GcTypeModel(GcTypeSelector selector)
    {
        super(selector);
        this.selector = selector;
    }

    protected void addDefaultItem()
    {
        // Reads the owner through the selector at call time, since the model is built before the
        // selector's owner field is set.
        GcCollectorStatistic statistic = selector.owner.getGcStatistics();
        getItems().add(new FeedEntry(statistic, "Sum of all GC types", true));
        fireIntervalAdded(this, 0, 0);
    }

    public void populate()
    {
        GcCollectorStatistic statistic = selector.owner.getGcStatistics();
        Map map = statistic.getCollectors();
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Appends each collector at the end; collectors already listed are skipped by
            // reference, so repeated calls add only new ones.
            addItemIfAbsent((AbstractStatistic) entry.getValue(), (String) entry.getKey(), getItems().size());
        }
    }
}
