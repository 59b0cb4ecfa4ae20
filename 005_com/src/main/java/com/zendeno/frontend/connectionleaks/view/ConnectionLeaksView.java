/*
 * Connection-leak probe view. It creates the open-connections filter panel and table model, and it
 * replaces its event list with the leak events from recorded probe data. When the list holds no
 * events, it switches to a dedicated no-leaks card. Recording is read from flag index 0 of the
 * probe recording state and switched on recorder index 0.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.jdbc.ConnectionLeakData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.snapshot.ProbeRecording;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.gui.display.table.filter.FilterComponent;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes.views.leaks.actions.LeakRecordingAction;

public class ConnectionLeaksView extends AbstractEventsView {
    private static final String NO_LEAKS_CARD = "noLeaks";

    public ConnectionLeaksView(GcTabContainer parent) {
        super(parent, ProbeMessages.getString("connection.leaks.view.title"));
    }

    @Override
    protected CommonNamedRecordingAction createRecordingAction() {
        return new LeakRecordingAction(this);
    }

    @Override
    protected boolean isRecording(ProbeRecording.State probeRecording) {
        // Index 0 of the recording and availability flags is the one this view uses, matching the
        // index passed to the recorder in setRecording.
        return probeRecording.getRecordingFlags()[0];
    }

    @Override
    protected boolean isRecordingAvailable(ProbeRecording.State probeRecording) {
        return probeRecording.getAvailableFlags()[0];
    }

    @Override
    protected void setRecording(boolean enable) {
        getProbeSession().getRecorder().setRecording(enable, 0);
    }

    @Override
    protected String getHintSuffix() {
        return ProbeMessages.getString("press.record.leaks.suffix");
    }

    @Override
    protected void initPanels() {
        super.initPanels();
        // The card is registered under NO_LEAKS_CARD so that getEmptyMessage can select it by that
        // name.
        addCard(new EmptyLeaksPanel(), NO_LEAKS_CARD);
    }

    @Override
    protected String getEmptyMessage() {
        // Returns a card name rather than message text. With no events and a view mode other than
        // the split pane, the no-leaks card is chosen; otherwise the superclass decides.
        if (getEvents().isEmpty() && !getViewMode().equals("splitPaneEnabled")) {
            return NO_LEAKS_CARD;
        } else {
            return super.getEmptyMessage();
        }
    }

    @Override
    protected void handleEventData(ProbeSetupData probeSetupData) {
        // While data is disabled, the current event list is kept unchanged.
        if (!isDataEnabled()) {
            return;
        }

        // The list is cleared and refilled while holding the table model's lock, so other code
        // that takes the same lock never sees it half replaced.
        synchronized (((OpenConnectionsColumns) getTableController().getModel()).getLock()) {
            getEvents().clear();
            getEvents().addAll(((ConnectionLeakData) probeSetupData.getData()).getEvents());
        }
    }

    protected OpenConnectionsView createOpenConnectionsView() {
        return new OpenConnectionsView(this);
    }

    protected OpenConnectionsColumns createColumnsModel() {
        return new OpenConnectionsColumns(this, getProbeModel());
    }

    /**
     * GC status updates are ignored by this view.
     */
    @Override
    public void onStatusUpdate(GcSnapshot gcSnapshot) {
    }

    @Override
    protected boolean isEmptyRecording(SnapshotReader.ProbeRecordedState probeRecordedState) {
        return !probeRecordedState.hasEvents();
    }

    @Override
    protected FilterComponent createMainView() {
        // Both views come from the protected factory methods above, so a subclass can replace
        // them.
        return createOpenConnectionsView();
    }

    @Override
    protected SortableTableModel2 createTableView() {
        return createColumnsModel();
    }
}
