/*
 * Builds the column set of the single-event table for one probe, choosing columns from the probe
 * handle: start time always, duration only for timed probes, throughput only for THROUGHPUT
 * events, a control-object column only for control-object views, then the metadata columns. The
 * table is owned by an EventsView, which also serves as its sort, aggregate and model owner. After
 * every data load the columns are rebuilt, so these choices are made again.
 */
package com.zendeno.frontend.probeview2;

import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.ModelOwner;
import com.zendeno.frontend.grid.view.columns.models.AggregateModel;
import com.zendeno.frontend.grid.view.columns.models.SortModel;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.columns.ControlObjectColumn;
import com.zendeno.frontend.columns.DurationColumn;
import com.zendeno.frontend.columns.ProbeColumn2;
import com.zendeno.frontend.columns.StartTimeColumn;
import com.zendeno.frontend.columns.ThroughputColumn;

import java.util.List;

/**
 * The table of single probe events.
 */
public class EventsTable extends BaseTable {
    public EventsTable(EventsView view, SessionProbeConfig config) {
        super(view, config);
    }

    public EventsView getEventsView() {
        // The owner is always the EventsView passed to the constructor, so the cast holds.
        return (EventsView)super.getOwner();
    }

    @Override
    protected boolean isGroupable() {
        return false;
    }

    @Override
    public boolean hasControlObject() {
        // True once a full load has found a boundary event, because probeData is set from the
        // loaded list's boundary and cleared again by loadEvents and clearEvents.
        return getEventsView().getProbeData() != null;
    }

    @Override
    protected void addColumns(List<ColumnDefinition<ProbeEvent>> columns) {
        // The base columns come first, so the probe-specific columns below are appended after
        // them.
        super.addColumns(columns);

        SessionProbeConfig config = getConfig();
        ProbeHandle handle = config.getProbeHandle();
        EventsView eventsView = getEventsView();

        // The start time column is the only one here made sortable and grouped.
        columns.add(
                new StartTimeColumn(config, eventsView)
                    .setSortable(true)
                    .setGrouped(true)
        );

        columns.add(new ProbeColumn2(config, eventsView));

        // for timed events, add the special duration column
        if (!handle.isUntimed())
            columns.add(new DurationColumn(eventsView));

        // The throughput column depends on the event kind, independent of the timed check above.
        if (handle.getEventMetaData().getKind() == EventKind.THROUGHPUT)
            columns.add(new ThroughputColumn(eventsView));

        if (handle.isControlObjectView())
            columns.add(new ControlObjectColumn(config, eventsView));

        // Metadata columns go last, after all fixed columns.
        addMetaColumns(columns, config.getProbeHandle().getEventMetaData());
    }

    @Override
    public void onDataLoaded(List<? extends ProbeEvent> events) {
        super.onDataLoaded(events);

        // Columns are rebuilt after each load, since the set chosen in addColumns depends on the
        // probe handle.
        rebuildColumns();
    }

    @Override
    public String getTitle() {
        return com.zendeno.frontend.FrontendMessages.getMessage("events.column");
    }

    @Override
    public AbstractEventsView getOwner() {
        // Narrows the owner type to the events view held by this table.
        return getEventsView();
    }

    @Override
    public SortModel getSortModel() {
        // The view also acts as the sort, aggregate and model owner, so sort and aggregate changes
        // reach EventsView.
        return getEventsView();
    }

    @Override
    public AggregateModel getAggregateModel() {
        return getEventsView();
    }

    @Override
    public ModelOwner getModelOwner() {
        return getEventsView();
    }
}
