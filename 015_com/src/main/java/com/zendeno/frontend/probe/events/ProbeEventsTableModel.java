/*
 * Table model behind ProbeEventsTab, whose columns follow the probe metadata. Event time (the
 * default ascending sort) and summary are always present. Duration appears only for timed probes,
 * throughput only for throughput events and an event count only for control-object views. These
 * are followed by one column per attribute of the main event metadata. The tab, content provider
 * and view provider are all the same ProbeEventsTab.
 */
package com.zendeno.frontend.probe.events;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.probe.ProbeInfo;
import com.zendeno.frontend.probe.events.table.EventCountColumn;
import com.zendeno.frontend.probe.events.table.EventDurationColumn;
import com.zendeno.frontend.probe.events.table.EventSummaryColumn;
import com.zendeno.frontend.probe.events.table.EventThroughputColumn;
import com.zendeno.frontend.probe.events.table.EventTimeColumn;
import com.zendeno.frontend.ui.views.table.ColumnBase;
import com.zendeno.frontend.ui.views.table.ContentProvider;
import com.zendeno.frontend.ui.views.table.ViewProvider;

import java.util.List;

public class ProbeEventsTableModel extends AbstractEventsTableModel {
    public ProbeEventsTableModel(ProbeEventsTab contentProvider, ProbeInfo probeInfo) {
        super(contentProvider, probeInfo);
    }

    public ProbeEventsTab getProbeEvents() {
        return (ProbeEventsTab) super.getTab();
    }

    @Override
    protected void addColumns(List<ColumnBase<ProbeEvent>> columns) {
        super.addColumns(columns);

        ProbeInfo probeInfo = getProbeInfo();
        FrontendProbeMetaData ed = probeInfo.getMetaData();
        FrontendContext timeUnit = (FrontendContext) getProbeEvents().getFrontend();

        columns.add(new EventTimeColumn(timeUnit, probeInfo).setDefaultSort(true).setAscending(true));
        columns.add(new EventSummaryColumn(probeInfo));
        // Untimed probes have no duration to show.
        if (!ed.isUntimed()) {
            columns.add(new EventDurationColumn());
        }
        if (ed.getEventMetaData().getEventKind() == EventKind.THROUGHPUT) {
            columns.add(new EventThroughputColumn());
        }
        if (ed.isControlObjectView()) {
            // rememberColumn keeps this column findable. ProbeEventsTab.refreshEventCount relies
            // on that when it looks the column up by class to set its summary.
            columns.add(rememberColumn(new EventCountColumn(probeInfo)));
        }

        addAttributeColumns(columns, timeUnit, probeInfo.getMetaData(), probeInfo.getMetaData().getEventMetaData());
    }

    @Override
    public AbstractEventsTab getTab() {
        return getProbeEvents();
    }

    @Override
    public ContentProvider getContentProvider() {
        return getProbeEvents();
    }

    @Override
    public ViewProvider getViewProvider() {
        return getProbeEvents();
    }
}
