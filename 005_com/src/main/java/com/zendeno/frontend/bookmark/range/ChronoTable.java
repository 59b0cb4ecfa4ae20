/*
 * Presents allocation-time data from a ChronoView.TimeView in a RecordingPanel, where that one
 * TimeView serves as base data source, histogram controller, chart settings holder and popup chart
 * panel through the four overriding getters. The constructor builds the content panel right after
 * the superclass is set up. toRowRange maps an interval in seconds to a pair of scaled positions,
 * and computeMaximum derives the axis limit from the description context's duration.
 */
package com.zendeno.frontend.bookmark.range;

import com.zendeno.core.model.IntPair;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ChronoView;
import com.zendeno.frontend.views.RecordingPanel;
import com.zendeno.frontend.views.TimelineModel;

public class ChronoTable extends RecordingPanel
{
    public ChronoTable(ChronoView.TimeView dataSource)
    {
        super(dataSource);
        createContentPanel();
    }

    public ChronoView.TimeView getDataSource()
    {
        return (ChronoView.TimeView) super.getBaseDataSource();
    }

    @Override
    protected String getInstancesLabel()
    {
        return HeapWalkerMessages.getString("instances.label");
    }

    public IntPair toRowRange(Interval range)
    {
        // Both ends of the interval go through the same conversion, so the pair keeps the
        // interval's order.
        return new IntPair(toPixelX(range.getStart()), toPixelX(range.getEnd()));
    }

    private int toPixelX(int second)
    {
        // Shifts by the panel offset, then scales by ten per second; with offset 2, second 5 maps
        // to (5 + 2) * 10 = 70.
        return (second + getOffset()) * 10;
    }

    @Override
    protected int computeMaximum()
    {
        ChronoView.TimeView model = getDataSource();
        // A panel without a data source reports a maximum of zero.
        if (model == null)
        {
            return 0;
        }
        SessionPanel owner = getOwnerView().getSessionPanel();
        // The maximum is the duration less the seconds the session panel has recorded; e.g.
        // duration 120 with 20 recorded seconds gives 100.
        return model.getOwner().getHeapWalker().getDescriptionContext().getDuration() - owner.getRecordedSeconds();
    }

    @Override
    protected void hideSecondaryPanel()
    {
        super.hideSecondaryPanel();
        // After the superclass hides it, the secondary panel is also set invisible directly.
        getSecondaryPanel().setVisible(false);
    }

    @Override
    protected boolean isSelectionEnabled()
    {
        return super.isSelectionEnabled();
    }

    @Override
    public TimelineModel getBaseDataSource()
    {
        return getDataSource();
    }

    @Override
    public HistogramController getSession()
    {
        return getDataSource();
    }

    @Override
    public ChartSettingsHolder getModel()
    {
        return getDataSource();
    }

    @Override
    public PopupChartPanel getChartConfig()
    {
        return getDataSource();
    }
}
