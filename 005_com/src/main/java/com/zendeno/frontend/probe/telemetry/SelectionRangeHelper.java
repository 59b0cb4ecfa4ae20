/*
 * Turns interval selections on telemetry charts into probe event filters, and clears them again.
 */
package com.zendeno.frontend.probe.telemetry;

import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.views.TimelineHost;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;
import com.zendeno.frontend.probefilter.ProbeValueFilter;
import com.zendeno.frontend.view.probe.panels.ProbeEventsPanel;

public class SelectionRangeHelper
{
    public static void selectRange(int startOffset, int endOffset, IntervalSelectionChart<?> feed,
                                   TimelineHost detailOverview, ProbeModel probeModel)
    {
        // Offsets are ordered first, so a selection dragged from right to left gives the same
        // range as one dragged from left to right.
        long startTime = toTimestamp(Math.min(startOffset, endOffset), feed);
        long endTime = toTimestamp(Math.max(startOffset, endOffset), feed);

        ProbeValueFilter valueFilter = new ProbeValueFilter(feed.createFilter(startTime, endTime, toTimestamp(feed.getEndTime(), feed)),
                toTimestamp(0, feed), () -> feed.getController().refreshChart());
        boolean applied = probeModel.getView().applyFilter(valueFilter);
        if (!applied)
        {
            detailOverview.refreshChart();
        }
    }

    public static void clearSelection(ProbeModel targetModel, boolean rangeVisible)
    {
        // A filter with no range clears the selection. This happens only when the range is not
        // visible; a visible range leaves the current filter as it is.
        if (!rangeVisible)
            getEventsView(targetModel).applyFilter(new ProbeValueFilter(null, 0L, null));
    }

    private static ProbeEventsView getEventsView(ProbeModel model)
    {
        return (ProbeEventsView) model.getView().findByType(ProbeEventsPanel.class);
    }

    public static long toTimestamp(int offset, IntervalSelectionChart<?> feed)
    {
        // Adds the chart's start offset and scales the sum by 10000; for example, offset 5 with
        // start offset 3 gives 80000.
        return (offset + feed.getStartOffset()) * 10000L;
    }

    private SelectionRangeHelper()
    {
    }
}
