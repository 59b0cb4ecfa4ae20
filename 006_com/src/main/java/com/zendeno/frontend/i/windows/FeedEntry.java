/*
 * One combo box row: a statistic, the text shown for it, and a summary flag that makes the
 * renderer draw the row without tree lines.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;

public class FeedEntry
{
    AbstractStatistic value;
    private String label;
    private boolean summary;

    protected FeedEntry(AbstractStatistic value, String label, boolean summary)
    {
        this.value = value;
        this.label = label;
        this.summary = summary;
    }

    public AbstractStatistic getValue()
    {
        return value;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isSummary()
    {
        return summary;
    }

    /**
     * Two entries are equal exactly when they hold the same statistic object, compared by
     * reference, whatever their labels.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof FeedEntry && ((FeedEntry) obj).value == value;
    }

    public String toString()
    {
        return label;
    }
}
