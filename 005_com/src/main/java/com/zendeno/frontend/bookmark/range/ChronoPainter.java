/*
 * Adapts LogScaleToggle to allocation counts by supplying its description and button text from
 * HeapWalkerMessages; the toggling itself comes from the superclass, working on the
 * ChronoView.TimeView passed to the constructor.
 */
package com.zendeno.frontend.bookmark.range;

import com.zendeno.frontend.timeline.selection.actions.LogScaleToggle;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ChronoView;

public class ChronoPainter extends LogScaleToggle
{
    public ChronoPainter(ChronoView.TimeView dataSource)
    {
        super(dataSource);
    }

    @Override
    protected String getDescription()
    {
        return HeapWalkerMessages.getString("logarithmic.display.of.allocation.counts.description");
    }

    @Override
    protected String newToggleButton()
    {
        return HeapWalkerMessages.getString("logarithmic.display.of.allocation.counts.action");
    }
}
