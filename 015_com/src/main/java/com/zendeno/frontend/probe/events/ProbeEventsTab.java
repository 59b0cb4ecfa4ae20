/*
 * Tab that holds the list of recorded probe events and feeds it to ProbeEventsView and
 * ProbeEventsTableModel. Incoming batches and loaded session data change the inherited event list
 * while holding the table model's lock. Before each batch is added, the list is cut in half once
 * it exceeds the frontend's event limit, unless the probe's events are uncapped. For probes with a
 * control-object view, the tab also owns an EventsView action. It adds that action to the view
 * menu and the tool bar and includes it in the enable state, and EventsPanel puts it in its own
 * menu.
 */
package com.zendeno.frontend.probe.events;

import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.comm.messages.ClientState;
import com.zendeno.core.comm.messages.EventBatch;
import com.zendeno.core.comm.messages.ProbeStates;
import com.zendeno.core.model.ProbeData;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.probe.ProbeView;
import com.zendeno.frontend.probe.events.table.EventCountColumn;
import com.zendeno.frontend.probe.events.ui.EventsToolBar;
import com.zendeno.frontend.probe.events.ui.EventsView;
import com.zendeno.frontend.ui.views.table.ColumnBase;
import com.zendeno.frontend.ui.views.table.ContentPanel;
import com.zendeno.frontend.ui.views.table.TableModel;
import com.zendeno.frontend.ui.views.table.ViewModel;
import com.zendeno.frontend.views.toolbar.ToolBarBase;

import java.util.ArrayList;
import java.util.Comparator;

public class ProbeEventsTab extends AbstractEventsTab {
    public final static String PROBE_EVENTS_NAME = "ProbeEvents";
    
    /**
     * Created only in createActions, and only for probes with a control-object view; it stays null
     * otherwise, so every use checks for null.
     */
    private EventsView eventsView;
    
    public ProbeEventsTab(ProbeView view) {
        super(view, "Events");
    }

    @Override
    protected ToolBarBase createToolBar() {
        return new EventsToolBar(this);
    }

    @Override
    protected boolean isRecording(ProbeStates.Entry entry) {
        return entry.isEventsRecording();
    }

    @Override
    protected boolean isFiltered(ProbeStates.Entry entry) {
        return entry.isEventsFiltered();
    }

    @Override
    protected void setFiltered(boolean filtered) {
        getContext().getSettings().setEventsFiltered(filtered);
    }

    @Override
    protected String getEventsDescription() {
        return "single events";
    }

    @Override
    protected void addEvents(EventBatch batch) {
        // Holding the table model's lock makes trimming, appending and the timestamp update one
        // step relative to any other code that locks the same object.
        synchronized (((ProbeEventsTableModel) getTablePanel().getTableModel()).getLock()) {
            // Trimming runs before the batch is appended, so after this call the list can exceed
            // the limit by up to one batch.
            trimEvents();
            getEvents().addAll(batch.getEvents());
            setTimestamp(batch.getTimestamp());
        }
    }

    public EventsView getEventsView() {
        return eventsView;
    }

    protected ProbeEventsView createProbeEventsView() {
        return new ProbeEventsView(this);
    }

    @Override
    public String getTitle() {
        return "Events";
    }

    protected ProbeEventsTableModel createProbeEventsTableModel() {
        return new ProbeEventsTableModel(this, getProbeInfo());
    }

    @Override
    public void saveData(SessionData sessionData) {
        final ProbeData data = getProbeData(sessionData);

        final ArrayList<ProbeEvent> rawEvents = getEvents();
        // Stores a copy, so later trims and additions to the tab's list leave the saved session
        // data unchanged.
        data.setEvents(new ArrayList<>(rawEvents));
        data.setTimestamp(getTimestamp());
    }

    @Override
    public void loadData(SessionData sessionData) {
        synchronized (((ProbeEventsTableModel) getTablePanel().getTableModel()).getLock()){
            final ProbeData data = getProbeData(sessionData);

            // Uses the same lock as addEvents, so a load cannot interleave with an incoming batch.
            setEvents(data.getEvents());
            setTimestamp(data.getTimestamp());
        }
    }

    @Override
    protected void createActions() {
        super.createActions();
        if (getProbeInfo().getMetaData().isControlObjectView()) {
            eventsView = new EventsView(this);
        }
    }

    @Override
    protected void addViewActions(MenuBuilder menuBuilder) {
        super.addViewActions(menuBuilder);

        if (eventsView != null) {
            menuBuilder.addAction(eventsView, MenuBuilder.PRIORITY_NORMAL + 50);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        }
    }

    @Override
    protected void addToolBarActions(LayoutLevels layoutLevels) {
        super.addToolBarActions(layoutLevels);
        
        if (eventsView != null) {
            layoutLevels.addAction(eventsView, LayoutLevels.TRAILING);
        }
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);

        if (eventsView != null) {
            eventsView.setEnabled(enabled);
        }
    }
    
    @Override
    protected ContentPanel createContentPanel() {
        return new EventsPanel(this);
    }

    private void trimEvents() {
        // Probes with uncapped events keep every event.
        if (getProbeInfo().getMetaData().isUncappedEvents()) {
            return;
        }
        
        final ArrayList<ProbeEvent> rawEvents = getEvents();
        if (rawEvents.size() > ((FrontendContext) getFrontend()).getMaxEvents()) {
            // Drop the oldest half, events of types other than 1 and 2 go first
            rawEvents.sort(new Comparator() {
                public int compareEvents(ProbeEvent e1, ProbeEvent e2) {
                    int type1 = typeRank(e1.getType());
                    int type2 = typeRank(e2.getType());
                    if (type1 != type2) {
                        return type1 - type2;
                    }
                    return Long.compare(e1.getStartTime(), e2.getStartTime());
                }

                private int typeRank(int type) {
                    // Maps every type except 1 and 2 to rank 0, so the sort orders rank 0, then
                    // type 1, then type 2, and orders by start time within a rank. Removing from
                    // the front therefore takes the other types first, then type 1.
                    return type != 1 && type != 2 ? 0 : type;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareEvents((ProbeEvent) o1, (ProbeEvent) o2);
                }
            });
            // For example, with a limit of 1,000 and 1,001 events, min(1000, 1001) / 2 = 500
            // events are removed from the front of the sorted list.
            int length = Math.min(((FrontendContext) getFrontend()).getMaxEvents(), rawEvents.size()) / 2;
            setTimestamp((long) (rawEvents.size() - length));
            rawEvents.subList(0, length).clear();
        }
    }

    public void refreshEventCount(Long count) {
        // count must not be null, because its text becomes the summary of the event count column
        // that the table model remembered.
        ColumnBase column = ((ProbeEventsTableModel) getTablePanel().getTableModel()).getColumn(EventCountColumn.class);
        ((ProbeEventsView) getView()).setColumnSummary(column, count.toString());
    }

    public void showSelectedEventObject() {
        final int row = getTable().getSelectedRow();
        // A negative row means nothing is selected, and the method then does nothing.
        if (row > -1) {
            final ProbeEventRow eventRow = (ProbeEventRow) getTable().getRowAt(row);
            // Shows the control object whose ID is carried by the selected row's event.
            getContext().showControlObject(Long.valueOf(eventRow.getEventData().getId()));
        }
    }

    @Override
    public String getViewName() {
        return ProbeEventsTab.PROBE_EVENTS_NAME;
    }
    
    @Override
    protected String getDataName() {
        return "events";
    }

    @Override
    protected boolean isAvailable(ClientState.Entry state) {
        // The tab is available only while the client is not suspended.
        return !state.isSuspended();
    }

    @Override
    protected ViewModel createView() {
        return createProbeEventsView();
    }

    @Override
    protected TableModel createTableModel() {
        return createProbeEventsTableModel();
    }
}
