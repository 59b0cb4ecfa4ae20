/*
 * Listens for GcReport session events and rebuilds the GC telemetry snapshot on the AWT event
 * thread, then pushes it to the timeline chart. lastEndTime carries the end second of the last
 * snapshot into the next one as its lower bound. Selecting a range on the chart converts the
 * cursors to times, sets a time filter on the GC events view and switches to that view.
 */
package com.zendeno.frontend.gctelemetry;

import com.zendeno.agent.util.collections.primitive.IntList;
import com.zendeno.core.session.events.GcReport;
import com.zendeno.core.session.events.SessionEvent;
import com.zendeno.core.session.events.TelemetryUpdate;
import com.zendeno.core.session.listeners.EventHolder;
import com.zendeno.core.session.listeners.EventSink;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.chart.model.time.TimeSeriesModel;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.views.probe.builtin.details.PhaseTabContext;
import com.zendeno.frontend.views.probe.builtin.events.GcEventsView;
import com.zendeno.frontend.views.probe.timeline.AbstractTimeLineView;
import com.zendeno.frontend.views.probe.timeline.TimeLineCoordinates;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

/**
 * Main ui element of probe
 */
public class ProbeTimeLineView extends AbstractTimeLineView implements EventSink {

    // how far did we collect the gc data
    private int lastEndTime = Integer.MAX_VALUE;

    public ProbeTimeLineView(ProbePanel probePanel) {
        super(probePanel);
    }

    @Override
    public void activate() {
        // Asks the probe container for GC data; the reply arrives later through eventReceived as a
        // GcReport.
        getProbeContainer().requestGcData();
    }

    @Override
    public boolean isForInstance(String instanceId) {
        return instanceId.equals("probeTimeLine");
    }

    @Override
    public void eventReceived(EventHolder sessionEventHolder) {
        SessionEvent event = sessionEventHolder.getEvent();
        if (event instanceof GcReport) {
            // Events may arrive off the event thread; the chart update is deferred to the AWT
            // event queue.
            refreshAsync((GcReport) event);
        }
    }

    private void refreshAsync(GcReport event) {
        EventQueue.invokeLater(() -> refresh(event));
    }

    private void refresh(GcReport report) {
        FrontendFrame frame = (FrontendFrame) getFrame();

        int topIdx;
        // A live, active probe stretches the range up to the current second. Otherwise
        // Integer.MIN_VALUE lets the pause timestamps alone decide the end.
        if (frame.getSession().isLive() && getProbeContainer().isProbeActive()) {
            topIdx = frame.getTimeSource().getCurrentTime() / GcProbes.TIME_UNIT;
        } else {
            topIdx = Integer.MIN_VALUE;
        }
        // runs on the event dispatch thread
        List<TelemetryUpdate.ProbeData> telemetry = new ArrayList<>();
        // Initially MAX_VALUE, so the range starts at the earliest pause second. Example: pauses
        // at seconds 5 and 12 with the current second 30 give keys for seconds 5 through 30, and
        // lastEndTime becomes 30.
        TelemetryUpdate.ProbeData snapshot = GcProbes.buildSnapshot(report.getPhases(), lastEndTime, topIdx);
        telemetry.add(snapshot);
        IntList keys = snapshot.getTimes();
        // An empty snapshot leaves lastEndTime unchanged.
        if (!keys.isEmpty()) {
            lastEndTime = keys.get(keys.size() - 1) / GcProbes.TIME_UNIT;
        }
        updateTelemetry(new TelemetryUpdate(telemetry));
    }

    @Override
    public void rangeSelected(int cursor1, int cursor2, TimeSeriesModel<?> collection) {
        DetailRequest ui = getDetailRequest();
        // The cursors may come in either order; min and max make start1 never later than end1.
        long start1 = TimeLineCoordinates.toTime(Math.min(cursor1, cursor2), collection);
        long end1 = TimeLineCoordinates.toTime(Math.max(cursor1, cursor2), collection);

        // The filter is built from the selected range, the chart's width converted to time, and
        // the time at x = 0. The filter's callback refreshes the chart.
        getDetailView().setFilter(new TimeLineTask(
                collection.createRange(start1, end1, TimeLineCoordinates.toTime(collection.getWidth(), collection)),
                TimeLineCoordinates.toTime(0, collection),
                () -> collection.getChart().refresh()));

        getChartPanel().getSelectionModel().clearSelection();
        ui.getViewSwitcher().show(GcEventsView.class);
    }

    @Override
    public void selectionChanged(boolean b) {
        // Only a cleared selection resets the detail filter; a new range is handled by
        // rangeSelected.
        if (!b) {
            // reset the filter of the detail view
            getDetailView().removeFilter(new TimeLineTask(null, 0, null));
        }
    }

    private PhaseTabContext getDetailView() {
        return (PhaseTabContext) getProbeContainer().getView(GcEventsView.class);
    }

    @Override
    protected void initialize() {
        // Subscribes to GcReport events once the base view is set up, which is what feeds refresh.
        super.initialize();
        ((FrontendFrame) getFrame()).getSession().addEventSink(GcReport.class, this);
    }
}
