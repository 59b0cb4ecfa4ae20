/*
 * Table model for the events view that builds the column set from the probe's metadata and routes
 * owner, table base and leak view back to the EventsView it was created with. The superclass
 * columns come first, then start time (the default sort, ascending) and event type, then columns
 * that depend on probe flags. addRows appends further columns from the event metadata at the end.
 */
package com.zendeno.frontend.connectionleaks;

import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.events.MeasurementType;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.ColumnDefinition;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.display.base.table.TableOwner;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.j.g.e.columns.ControlObjectIdColumn;
import com.zendeno.frontend.views.probes.events.columns.DurationColumn;
import com.zendeno.frontend.j.g.e.columns.EventTypeColumn;
import com.zendeno.frontend.views.probes.events.columns.StartTimeColumn;
import com.zendeno.frontend.views.probes.events.columns.ThroughputColumn;

import java.util.List;

public class EventsTableView extends ConnectionGridModel {
    public EventsTableView(EventsView eventsView, ProbeDescriptor sessionData) {
        super(eventsView, sessionData);
    }

    public EventsView getEventsView() {
        return (EventsView) super.getLeakView();
    }

    @Override
    protected void addColumns(List<ColumnDefinition<ProbeEvent>> columns) {
        super.addColumns(columns);

        ProbeDescriptor sessionData = getSessionData();
        ProbeMetaData2 probe = sessionData.getAgentProbe();
        // The cast assumes the view's context is a MainWindow; any other context type throws
        // ClassCastException here.
        MainWindow mainWindow = (MainWindow) getEventsView().getContext();
        columns.add(new StartTimeColumn(mainWindow, sessionData).setDefaultSortColumn(true).setAscending(true));
        columns.add(new EventTypeColumn(sessionData));
        // The duration column is added only for timed probes.
        if (!probe.isUntimed()) {
            columns.add(new DurationColumn());
        }
        // The throughput column is added only when the event metadata's measurement type is
        // THROUGHPUT.
        if (probe.getEventMetaData().getMeasurementType() == MeasurementType.THROUGHPUT) {
            columns.add(new ThroughputColumn());
        }
        // Only control-object probes get the id column, wrapped by makeFilterable so
        // EventsView.showControlObject can find it by class and filter on it.
        if (probe.isControlObjectView()) {
            columns.add(makeFilterable(new ControlObjectIdColumn(sessionData)));
        }
        addRows(columns, mainWindow, sessionData.getAgentProbe(), sessionData.getAgentProbe().getEventMetaData());
    }

    @Override
    public AbstractLeakView getLeakView() {
        return getEventsView();
    }

    @Override
    public TableOwner getOwner() {
        return getEventsView();
    }

    @Override
    public TableBase getTableBase() {
        return getEventsView();
    }
}
