/*
 * Table model for a ProbeEventsView's event list. It builds its columns from the probe definition
 * and updates them whenever a new event list is set. Start time is always added, visible and the
 * default sort column, followed by event type. Duration, throughput and control object id columns
 * are added only for timed probes, throughput probes and control-object views respectively. The
 * remaining columns come from addColumnsFor and the event metadata. The accessors for the parent
 * view, the filter host, the filter table and the nested table host all return the same
 * ProbeEventsView.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.ProbeType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.ui.base.grid.filter.FilterHost;
import com.zendeno.frontend.table.filter.FilterTableBase;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.eventtable.columns.ControlObjectIdColumn;
import com.zendeno.frontend.eventtable.columns.DurationColumn;
import com.zendeno.frontend.eventtable.columns.EventTypeColumn;
import com.zendeno.frontend.eventtable.columns.StartTimeColumn;
import com.zendeno.frontend.eventtable.columns.ThroughputColumn;

import java.util.List;

public class EventsDetailView extends AbstractLeaksTable {
    public EventsDetailView(ProbeEventsView view, ProbeModel probeModel) {
        super(view, probeModel);
    }

    public ProbeEventsView refreshQuickSearch() {
        // The cast relies on the parent being the ProbeEventsView handed to the constructor.
        return (ProbeEventsView) super.getParentView();
    }

    @Override
    protected void addColumns(List<ColumnBase<ProbeEvent>> list) {
        // Base columns come first, so every column below follows them.
        super.addColumns(list);
        ProbeModel probeModel = getProbeModel();
        FrontendProbeMetaData probeConfig = probeModel.getProbeDef();
        // The parent view's application context must be a FrontendContext.
        FrontendContext frontendContext = (FrontendContext) refreshQuickSearch().getApplicationContext();

        list.add(new StartTimeColumn(frontendContext, probeModel).withVisible(true).withDefaultSort(true));
        list.add(new EventTypeColumn(probeModel));
        if (!probeConfig.isUntimed()) {
            list.add(new DurationColumn(refreshQuickSearch()));
        }
        if (probeConfig.getEventMetaData().getProbeType() == ProbeType.THROUGHPUT) {
            list.add(new ThroughputColumn(refreshQuickSearch()));
        }
        if (probeConfig.isControlObjectView()) {
            list.add(new ControlObjectIdColumn(probeModel));
        }

        // Probe-specific columns are appended last, from the probe definition and its event
        // metadata.
        addColumnsFor(list, frontendContext, probeModel.getProbeDef(), probeModel.getProbeDef().getEventMetaData());
    }

    @Override
    public void setEvents(List<? extends ProbeEvent> list) {
        super.setEvents(list);
        // Columns are updated only after the base class has taken the new list.
        updateColumns();
    }

    @Override
    public String getSortTitle() {
        return FrontendMessages.getMessage("events.column");
    }

    @Override
    public ProbeViewBase getParentView() {
        return refreshQuickSearch();
    }

    @Override
    public FilterHost getTotalRowLabel() {
        return refreshQuickSearch();
    }

    @Override
    public FilterTableBase getCutoffTotalRowLabel() {
        return refreshQuickSearch();
    }

    @Override
    public NestedTableHost getView() {
        return refreshQuickSearch();
    }
}
