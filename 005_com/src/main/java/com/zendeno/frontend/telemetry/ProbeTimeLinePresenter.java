/*
 * Shows the GC telemetry group and keeps it in step with GC updates. Each GcUpdateData event from
 * the event bus is moved to the AWT event thread, built into one probe snapshot by GcProbeBuilder
 * and passed to applyFilter. lastSampleIndex carries the last bucket's second into the next
 * update. Selecting a chart interval turns the selection into a start-time filter on the GC view
 * and activates that view, and deactivating clears the filter.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.agent.util.collections.ints.HistogramBuckets;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.gcaction.GarbageCollectionAction;
import com.zendeno.frontend.gcview.GcView;
import com.zendeno.frontend.probe.telemetry.SelectionRangeHelper;
import com.zendeno.frontend.probe.telemetry.TelemetryGroupView;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.filter.LongRange;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

public class ProbeTimeLinePresenter
    extends TelemetryGroupView
    implements DataListener
{

    /**
     * Holds the second of the last bucket built so far. Starting at Integer.MAX_VALUE leaves the
     * first lower bound to the earliest record: records at 3 s and 5 s with a current second of 7
     * give buckets 3 to 7, and the next update starts again at 7.
     */
    private int lastSampleIndex = Integer.MAX_VALUE;

    public ProbeTimeLinePresenter(GcTabContainer container) {
        super(container);
        ((FrontendContext) getFrontend()).getEventBus().register(
            GcUpdateData.class, this);
    }

    @Override
    public void requestRefresh() {
        getTabContainer().requestGcData();
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        return feature.equals("probeTimeLine");
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        ProfilingData data = event.getData();
        if (data instanceof GcUpdateData) {
            scheduleRefresh((GcUpdateData) data);
        }
    }

    private void scheduleRefresh(GcUpdateData data) {
        // The chart is rebuilt on the AWT event thread after this call returns.
        EventQueue.invokeLater(() -> refresh(data));
    }

    private void refresh(GcUpdateData data) {
        FrontendContext frontend = (FrontendContext) getFrontend();
        // When detached or inactive, the current position is Integer.MIN_VALUE, so the range ends
        // at the latest record instead of at the timeline offset.
        int startIndex =
            frontend.getEventBus().isAttached() && getTabContainer().isActive() ?
                frontend.getTimeline().getOffset() / GcProbeBuilder.TIME_DIVISOR :
                Integer.MIN_VALUE;
        List<ProbeTelemetryData.SingleProbeData> dataItems = new ArrayList<>();
        ProbeTelemetryData.SingleProbeData currentProbe =
            GcProbeBuilder.buildProbeData(
                data.getUpdatedCollections(), lastSampleIndex, startIndex);
        dataItems.add(currentProbe);
        HistogramBuckets indices = currentProbe.getIndices();
        // An empty range leaves lastSampleIndex unchanged.
        if (!indices.isEmpty()) {
            int lastIndex = indices.get(indices.size() - 1);
            lastSampleIndex = lastIndex / GcProbeBuilder.TIME_DIVISOR;
        }
        applyFilter(new ProbeTelemetryData(dataItems));
    }

    @Override
    public void onRangeSelected(int start, int end,
                                IntervalSelectionChart<?> chart)
    {
        ProbeModel probeModel = getProbeModel();
        // min and max order the two positions, so a right-to-left drag gives the same range as a
        // left-to-right one.
        long startTime = SelectionRangeHelper.toTimestamp(Math.min(start, end), chart);
        long endTime = SelectionRangeHelper.toTimestamp(Math.max(start, end), chart);
        LongRange filter = chart.createFilter(startTime, endTime,
            SelectionRangeHelper.toTimestamp(chart.getSelectionEnd(), chart));
        // The offset is the timestamp of chart position 0, and the callback refreshes the chart's
        // controller.
        ProbeTimeLineItem timeline = new ProbeTimeLineItem(
            filter, SelectionRangeHelper.toTimestamp(0, chart), () -> chart.getController().refresh());
        getGcView().setFilter(timeline);
        getOverviewPanel().hasIntervals().clear();
        probeModel.getView().activateProbe(GarbageCollectionAction.class);
    }

    @Override
    public void onActiveChanged(boolean active) {
        if (!active) {
            // Clears the GC view's filter, passing an item built with no range and no callback.
            getGcView().clearFilter(new ProbeTimeLineItem(null, 0L, null));
        }
    }

    private GcView getGcView() {
        return (GcView) getTabContainer().getPanel(GarbageCollectionAction.class);
    }

}
