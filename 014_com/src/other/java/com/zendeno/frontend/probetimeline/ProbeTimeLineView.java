/*
 * Table-and-chart panel listing the events of one probe, identified by the probe context's name.
 * It registers with the session controller as a trigger listener and a ProbeChangeEvent command
 * listener at construction, and unregisters in release. Incoming events pass through
 * profilingDataAvailable and onEventsReceived, are filtered by probe name, have open entries
 * stamped with an end time when recording has stopped, and are appended. Rows from a data set are
 * converted through toRow and createEventNode. The actions created in initActions feed the popup
 * menu and act on the single selected row's entry ID.
 */
package com.zendeno.frontend.probetimeline;

import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.agent.probe.structures.EventData;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.core.calltree.ProbeEntry;
import com.zendeno.core.calltree.ThreadData;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.comm.events.ProfilingListener;
import com.zendeno.core.snapshot.ProbeChangeEvent;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.model.DataSet;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.core.model.RowBase;
import com.zendeno.core.model.TimeLineRow;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.model.filter.ProbeFilterModel;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.StateFilterPanel;
import com.zendeno.frontend.ui.widgets.selection.AbstractSelectionPanel;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.ui.widgets.selection.EventList;
import com.zendeno.frontend.views.TriggerListener;
import com.zendeno.frontend.views.common.timeline.AbstractTablePanel;
import com.zendeno.frontend.probes.timeline.ProbeFilterMode;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.probetimeline.action.ShowEventsForSelectedAction;
import com.zendeno.frontend.probetimeline.action.ShowSelectedAction;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.ListModel;

public class ProbeTimeLineView extends AbstractTablePanel implements ProfilingListener, ProbeView, TriggerListener {
    public static final String TIMELINE_NAME = "ProbeTimeLine";
    private ProbeContainer model;
    private ShowEventsForSelectedAction showEventsAction;
    private ShowSelectedAction showSelectedAction;

    public ProbeTimeLineView(ProbeContainer info) {
        super(info.getSettings());
        this.model = info;
        this.setTitle("Probe Time Line");
        // These registrations are undone only in release, so release must run when the view is
        // discarded, or the controller keeps calling it.
        ProfilingController controller = ((SessionFrame) this.getFrame()).getController();
        controller.addTriggerListener(this);
        controller.addCommandListener(ProbeChangeEvent.class, this);
    }

    public ProbeContainer getModel() {
        return this.model;
    }

    @Override
    protected AutoUpdatable getAutoUpdatable() {
        return this.model.getHost();
    }

    public ShowEventsForSelectedAction getShowEventsAction() {
        return this.showEventsAction;
    }

    public ShowSelectedAction getShowSelectedAction() {
        return this.showSelectedAction;
    }

    @Override
    protected StateFilterPanel<? extends ProbeFilterMode> createFilterPanel() {
        return new ProbeTimeLineFilterView(this);
    }

    @Override
    protected List<ProbeRow> loadRows(DataSet dataSet) {
        return dataSet.getProbeTimeLine(this.getProbeName(), this.eventMetaData()).getRows();
    }

    protected ProbeRow createEventNode(ProbeEntry data) {
        ProbeSettings.ProbeRecording state = this.getModel().getState();
        // Each converted entry gets the recording state's manual time, or 0 when there is no
        // state.
        data.setManualTime(state != null ? state.getManualTime() : 0);
        return new ProbeRow(data, this.eventMetaData());
    }

    private ProbeDefinition eventMetaData() {
        return this.getModel().getProbeContext().getDefinition();
    }

    public ProbeRow asNode(Object node) {
        return (ProbeRow) node;
    }

    @Override
    public BackgroundViewSettings getBackgroundSettings() {
        return ((SessionFrame) this.getFrame()).getSessionConf().getProbeViewSettings();
    }

    protected ProbeTimeLineModel createModel() {
        return new ProbeTimeLineModel(this);
    }

    @Override
    protected FilterModel createFilterModel() {
        return new ProbeFilterModel((SessionFrame) this.getFrame());
    }

    @Override
    public boolean isSupported(String viewName) {
        // All three conditions must hold. The name checked here, "probeTimeLine", differs in case
        // from getViewName's "ProbeTimeLine".
        return viewName.equals("probeTimeLine") && this.model.isStateActive() && this.isShowing();
    }

    @Override
    public void refresh() {
        ProfilingController controller = ((SessionFrame) this.getFrame()).getController();
        // Without a connection nothing is requested. Data otherwise arrives later through
        // profilingDataAvailable.
        if (controller.isConnected()) {
            controller.requestProbeEventData(this.getProbeName());
        }

    }

    @Override
    public void setActive(boolean active) {
        // Activating drops queued updates and then empties the list. Deactivating closes every row
        // still open, stamping its end time with the current time.
        if (active) {
            this.cancelPendingUpdates();
            this.clearEvents();
        } else {
            ListModel model = this.getEventList();
            int count = model.getSize();

            for (int i = 0; i < count; ++i) {
                ProbeEntry data = this.asNode(model.getElementAt(i)).getEntry();
                // A count of 0 makes applyDefaultCount use the main panel's current time.
                this.applyDefaultCount(data, 0);
            }
        }

    }

    @Override
    public ExportableView getExportView() {
        return this;
    }

    @Override
    public boolean loadSettings(Properties p) {
        return true;
    }

    @Override
    public void applyState(ProbeSettings.ProbeRecording state, boolean clear) {
    }

    private void applyDefaultCount(ProbeEntry data, int count) {
        // An end time of 0 marks an entry as open, and existing end times are never overwritten.
        // With count 500 the end becomes 500, while count 0 takes the current time.
        if (data.getEndTime() == 0) {
            data.setEndTime(count != 0 ? count : ((SessionFrame) this.getFrame()).getMainPanel().getCurrentTime());
        }

    }

    private void clearEvents() {
        // The true flag, unlike the false used for incoming events, is the only way this class
        // asks addEvents for a replacing add.
        this.addEvents(Collections.emptyList(), true);
    }

    @Override
    public void release() {
        // Pending updates are cancelled before the superclass releases its resources.
        this.cancelPendingUpdates();
        super.release();
        ProfilingController controller = ((SessionFrame) this.getFrame()).getController();
        controller.removeTriggerListener(this);
        controller.removeAllCommandListeners(this);
    }

    @Override
    public void profilingDataAvailable(ProfilingEvent event) {
        ProfilingData data = event.getData();
        if (data instanceof ProbeChangeEvent) {
            this.onEventsReceived((ProbeChangeEvent) data);
        }

    }

    private void onEventsReceived(ProbeChangeEvent event) {
        // Change events for other probes are ignored.
        if (event.getProbeName().equals(this.getProbeName())) {
            List<ProbeEntry> openEvents = event.getOpenEvents();
            List<ProbeEntry> closedEvents = event.getClosedEvents();
            ProbeSettings.ProbeRecording state = this.getModel().getState();
            // Once recording has stopped, open events are closed at the state's time, so they are
            // drawn as ending at the stop. If that time is 0, the current time is used instead.
            if (state != null && !state.isRecording()) {
                this.applyCountToAll(openEvents, state.getTime());
            }

            // Open events are added before closed ones, and both are appended to the existing
            // list.
            this.addEvents(openEvents, false);
            this.addEvents(closedEvents, false);
        }
    }

    private void applyCountToAll(List<ProbeEntry> data, int count) {
        for (ProbeEntry entry : data) {
            this.applyDefaultCount(entry, count);
        }

    }

    private String getProbeName() {
        return this.getModel().getProbeContext().getName();
    }

    @Override
    protected void initActions() {
        super.initActions();
        this.showSelectedAction = new ShowSelectedAction(this);
        this.showEventsAction = new ShowEventsForSelectedAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.getContentPanel().setBackground(Color.WHITE);
    }

    @Override
    protected AbstractSelectionPanel<ProbeRow> createPopupMenu() {
        return new ProbeTimeLinePopupMenu(this);
    }

    public void showSelected() {
        Long id = this.getSelectedId();
        if (id != null) {
            this.getModel().showInGroupView(id);
        }

    }

    public void showEventsForSelected() {
        Long id = this.getSelectedId();
        if (id != null) {
            this.getModel().showEvents(id);
        }

    }

    private Long getSelectedId() {
        // With no selection this returns null, so showSelected and showEventsForSelected do
        // nothing.
        ProbeRow row = (ProbeRow) this.getRowSelection().getSelectedItem();
        return row != null ? row.getEntry().getId() : null;
    }

    @Override
    public void setRows(List rows) {
        // The host receives the rows before the table does.
        this.model.getHost().updateRows(rows);
        super.setRows(rows);
    }

    @Override
    public String getViewName() {
        return "ProbeTimeLine";
    }

    @Override
    protected String getViewKey() {
        return "nestedView";
    }

    // Above the event cap, returns the half of the finished events with the lowest start times
    @Override
    protected Collection<ProbeEntry> getLimitedRows() {
        ProbeDefinition def = this.model.getProbeContext().getDefinition();
        // The result is null, meaning no limit, when the definition is missing, when events are
        // uncapped, or when the list size does not exceed the session timeout value used as the
        // cap.
        if (def != null && !def.isUncappedEvents()) {
            EventList list = this.getEventList();
            int size = list.size();
            if (size > ((SessionFrame) this.getFrame()).getSessionTimeout()) {
                List<ProbeEntry> nodes = new ArrayList();

                for (int i = 0; i < size; ++i) {
                    ProbeEntry entry = this.asNode(list.get(i)).getEntry();
                    // Only entries with an end time above 0 count, so open events are never
                    // returned.
                    if (entry.getEndTime() > 0) {
                        nodes.add(entry);
                    }
                }
                nodes.sort(Comparator.comparingLong(EventData::getStartTime));
                // Integer halving: 7 finished entries return the earliest 3, and a single finished
                // entry returns none.
                return nodes.subList(0, nodes.size() / 2);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected RowBase toRow(ThreadData data) {
        return this.createEventNode((ProbeEntry) data);
    }

    @Override
    public TimeBasedViewSettings getViewSettings() {
        // View settings and background settings are the same session object.
        return this.getBackgroundSettings();
    }

    @Override
    public TimeLineRow asRow(Object o) {
        return this.asNode(o);
    }

    @Override
    protected AbstractTimelinePanel createChart() {
        // Each call builds a new ProbeTimeLineModel bound to this view.
        return this.createModel();
    }
}
