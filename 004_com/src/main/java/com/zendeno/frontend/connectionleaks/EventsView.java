/*
 * Keeps the probe's recorded events in a list, merges each snapshot result into it under the table
 * model's lock, and trims the list once it passes the main window's event cap. The list and a
 * consolidated count are saved to and loaded from snapshot data. Factory overrides supply an
 * EventsTab, an EventsTableView, an EventsDetailPanel and a RecordEventsAction. For control-object
 * probes a ShowEventAction joins the toolbars and the action enabling, and row selection or an id
 * filter ties the table to a control object.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.toolbar.Toolbar;
import com.welneria.framework.gui.toolbar.ToolbarGroup;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.config.requests.DataRequest;
import com.zendeno.core.config.requests.ProbeState;
import com.zendeno.core.config.requests.SnapshotResult;
import com.zendeno.core.snapshot.ProbeSnapshotData;
import com.zendeno.core.snapshot.ProgressMonitor;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.ColumnDefinition;
import com.zendeno.frontend.display.base.table.DetailPanel;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.ValueKind;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.j.g.e.actions.RecordEventsAction;
import com.zendeno.frontend.j.g.e.actions.ShowEventAction;
import com.zendeno.frontend.j.g.e.columns.ControlObjectIdColumn;

import java.util.ArrayList;
import java.util.Comparator;

public class EventsView extends AbstractLeakView {
    public static final String VIEW_ID = "ProbeEvents";
    /**
     * Set only in setupView and only for control-object probes; it is null otherwise, and the
     * toolbar, enabling and detail panel code all check for null.
     */
    private ShowEventAction detailPanel;

    public EventsView(ProbeContainerPanel probeContainer) {
        super(probeContainer, FrontendMessages.getMessage("events.view.title"));
    }

    @Override
    protected CommonNameAction createEventsModel() {
        return new RecordEventsAction(this);
    }

    @Override
    protected boolean isRecordingActive(ProbeState.Status agentState) {
        return agentState.isEventsActive();
    }

    @Override
    protected boolean isRecordingRequested(ProbeState.Status agentState) {
        return agentState.isEventsRequested();
    }

    @Override
    protected void setRecording(boolean on) {
        getProbeController().getRecordingSettings().setEventsRecorded(on);
    }

    @Override
    protected String getRecordSuffix() {
        return FrontendMessages.getMessage("press.record.events.suffix");
    }

    @Override
    protected void updateData(SnapshotResult snapshotResult) {
        // Trimming and appending share the model's lock, so table code that takes the same lock
        // does not see the list mid-change. Trimming runs before the new events are added, so one
        // large batch can leave the list above the cap until the next update.
        synchronized (((EventsTableView) getTablePanel().getModel()).getLock()) {
            trimEvents();
            getEvents().addAll(snapshotResult.getEvents());
            addConsolidatedCount(snapshotResult.getConsolidatedCount());
        }
    }

    public ShowEventAction getDetailPanel() {
        return detailPanel;
    }

    protected EventsTab refreshEvents() {
        return new EventsTab(this);
    }

    @Override
    public String getEventsColumnName() {
        return FrontendMessages.getMessage("events.column");
    }

    protected EventsTableView enableRecordButton() {
        return new EventsTableView(this, getProbeDescriptor());
    }

    @Override
    public void saveSnapshot(ProgressMonitor monitor) {
        ProbeSnapshotData eventCapture = getSnapshotData(monitor);
        // The list is copied, so later trims or appends do not change the saved snapshot.
        eventCapture.setEvents(new ArrayList<ProbeEvent>(getEvents()));
        eventCapture.setConsolidatedCount(getConsolidatedCount());
    }

    @Override
    public void loadSnapshot(ProgressMonitor monitor) {
        // Replaces the list under the same lock that updateData uses.
        synchronized (((EventsTableView) getTablePanel().getModel()).getLock()) {
            ProbeSnapshotData eventsData = getSnapshotData(monitor);
            setEvents(eventsData.getEvents());
            addConsolidatedCount(eventsData.getConsolidatedCount());
        }
    }

    @Override
    protected void setupView() {
        super.setupView();
        // setupView must run before the toolbar and enabling methods below for them to include
        // this action.
        if (getProbeDescriptor().getAgentProbe().isControlObjectView()) {
            detailPanel = new ShowEventAction(this);
        }
    }

    @Override
    protected void fillToolbarGroup(ToolbarGroup toolbarGroup) {
        super.fillToolbarGroup(toolbarGroup);
        if (detailPanel != null) {
            toolbarGroup.addAction(detailPanel, ToolbarGroup.PRIORITY_END);
            toolbarGroup.addSeparator(ToolbarGroup.PRIORITY_END);
        }
    }

    @Override
    protected void fillToolbar(Toolbar toolbar) {
        super.fillToolbar(toolbar);
        if (detailPanel != null) {
            toolbar.insertAction(detailPanel, Toolbar.VIEW_SECTION);
        }
    }

    @Override
    protected void setActionsEnabled(boolean enable) {
        super.setActionsEnabled(enable);
        if (detailPanel != null) {
            detailPanel.setEnabled(enable);
        }
    }

    @Override
    protected DetailPanel createDetailPanel() {
        return new EventsDetailPanel(this);
    }

    /**
     * Unless events are uncapped, removes half of the allowed number of events once the cap is exceeded,
     * taking events other than open and close events first and the oldest ones within each type.
     */
    private void trimEvents() {
        // Probes with uncapped events skip trimming entirely.
        if (getProbeDescriptor().getAgentProbe().isUncappedEvents()) return;
        ArrayList<ProbeEvent> events = getEvents();
        // Trimming starts only when the size is strictly above the cap, so a list exactly at the
        // cap is kept.
        if (events.size() > ((MainWindow) getContext()).getEventCap()) {
            // The sort puts rank 0 (every type other than 1 and 2) first, then type 1, then type
            // 2, each ordered by ascending start time, so the front of the list holds the events
            // removed first. Types 1 and 2 are the values EventsTab offers under the open and
            // close labels.
            events.sort(new Comparator<ProbeEvent>() {
                @Override
                public int compare(ProbeEvent left, ProbeEvent right) {
                    int leftType = getTypeRank(left.getType());
                    int rightType = getTypeRank(right.getType());
                    if (leftType != rightType) {
                        return leftType - rightType;
                    }
                    return Long.compare(left.getStartTime(), right.getStartTime());
                }

                private int getTypeRank(int type) {
                    if (type == 1 || type == 2) return type;
                    return 0;
                }
            });
            // Example: a cap of 1000 and 1200 events gives toDelete = min(1000, 1200) / 2 = 500.
            // addConsolidatedCount is then passed 1200 - 500 = 700, and the first 500 sorted
            // events are cleared, which leaves the remaining 700 in rank and start-time order
            // rather than arrival order.
            int toDelete = Math.min(((MainWindow) getContext()).getEventCap(), events.size()) / 2;
            addConsolidatedCount(events.size() - toDelete);
            events.subList(0, toDelete).clear();
        }
    }

    public void showControlObject(Long controlObjectId) {
        // Filters the tab on the control-object id column by the id's string form; controlObjectId
        // must not be null because toString is called on it.
        ColumnDefinition<ProbeEvent> idColumn = ((EventsTableView) getTablePanel().getModel()).getColumn(ControlObjectIdColumn.class);
        ((EventsTab) getTab()).setFilter(idColumn, controlObjectId.toString());
    }

    public void onRowSelected() {
        // A value of -1 means no row is selected. Otherwise the row is cast to EventRow and its
        // event id goes to the probe controller to select the matching control object.
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow > -1) {
            EventRow selectedEventRow = (EventRow) getTable().getRowAt(selectedRow);
            getProbeController().selectControlObject(selectedEventRow.getEvent().getId());
        }
    }

    @Override
    public String getViewId() {
        return VIEW_ID;
    }

    @Override
    protected String getDataKind() {
        return "events";
    }

    @Override
    protected boolean acceptsRequest(DataRequest.Request request) {
        // This view handles only data requests that are not aggregated.
        return !request.isAggregated();
    }

    @Override
    protected ValueKind createTab() {
        // refreshEvents and enableRecordButton build a new EventsTab and a new EventsTableView on
        // each call.
        return refreshEvents();
    }

    @Override
    protected Renderer createTableModel() {
        return enableRecordButton();
    }

}
