/*
 * Ties the feed panel to GC statistics: supplies the GC type model and the label text, and passes
 * each selection change to the owning page.
 */
package com.zendeno.frontend.i.windows;

import java.awt.event.ActionListener;

public class GcTypeSelector extends DataFeedPanel implements ActionListener
{
    GcStatisticsPage owner;

    public GcTypeSelector(GcStatisticsPage owner)
    {
        this.owner = owner;
    }

    protected FeedModel createModel()
    {
        return new GcTypeModel(this);
    }

    protected void onSelectionChanged()
    {
        owner.applyGcSelection();
    }

    protected String getLabelText()
    {
        return "GC type:";
    }
}
