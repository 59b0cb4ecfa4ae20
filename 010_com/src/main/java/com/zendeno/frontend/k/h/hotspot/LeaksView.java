/*
 * Probe events view for connection leaks. Besides the base request, it asks the session for the
 * probe's special data and listens for ProbeDataReply replies. Each reply replaces the model state
 * and the event list under the leak table's lock, then, if the view is visible, refreshes the
 * table on the Swing event thread. Recording and snapshot flags are read from index 0 of the probe
 * state arrays, and recording is switched with that same index. An extra card holds a no-leaks
 * panel.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.agent.probe.data.ConnectionLeakData;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.args.ProbeArgs;
import com.zendeno.core.comm.event.ReplyEvent;
import com.zendeno.core.comm.reply.ProbeDataReply;
import com.zendeno.core.comm.reply.ProbeStates;
import com.zendeno.core.comm.reply.ProbeVisibility;
import com.zendeno.core.data.DataUpdate;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.views.base.actions.ViewAction;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.ProbeViewContext;
import com.zendeno.frontend.views.probes.hotspot.actions.LeakAction;

import java.util.List;

import javax.swing.SwingUtilities;

public class LeaksView extends ProbeEventsView {

    /**
     * Used both as the card key and as the value getEmptyMessage returns when there are no leaks.
     */
    private static final String NO_LEAKS_KEY = "noLeaks";

    public LeaksView(ProbeViewContext context) {
        super(context, ProbeMessages.getString("connection.leaks.view.title"));
    }

    @Override
    protected ViewAction createContentView() {
        return new LeakAction(this);
    }

    @Override
    protected boolean isRecording(ProbeStates.Entry top) {
        // Index 0 of the flag arrays is the one this view reads and, in setRecordingEnabled,
        // writes.
        return top.getRecordingFlags()[0];
    }

    @Override
    protected boolean isSnapshotEnabled(ProbeStates.Entry top) {
        return top.getSnapshotFlags()[0];
    }

    @Override
    protected void setRecordingEnabled(boolean recordingEnabled) {
        getContext().getRecordingControl().setRecording(recordingEnabled, 0);
    }

    @Override
    protected String getRecordLeaksLabel() {
        // The single message argument is "*".
        return ProbeMessages.getString("press.record.leaks.label", new Object[]{"*"});
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // The panel is registered under NO_LEAKS_KEY so getEmptyMessage can select it by that key.
        addCard(new NoLeaksPanel(), NO_LEAKS_KEY);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        ((Frontend) getApplication()).getSession().addReplyListener(ProbeDataReply.class, this);
    }

    @Override
    protected void requestProbeData() {
        super.requestProbeData();
        ((Frontend) getApplication()).getSession().getCommandExecutor()
            .execute(Command.GET_PROBE_SPECIAL_DATA, new ProbeArgs(getProbeName()));
    }

    @Override
    protected String getEmptyMessage() {
        // With no events and the current card not "splitPaneEnabled", the no-leaks key is
        // returned; in every other case the base message is used.
        if (getEvents().isEmpty() && !getCurrentCard().equals("splitPaneEnabled")) {
            return NO_LEAKS_KEY;
        }
        return super.getEmptyMessage();
    }

    @Override
    public void setFilterText(String lastSessionFilter) {
        super.setFilterText(lastSessionFilter);
    }

    @Override
    public void handleEvent(ReplyEvent event) {
        // Replies of any other type are ignored.
        if (event.getReply() instanceof ProbeDataReply leak) {
            updateLeaks(leak);
        }
    }

    private void updateLeaks(ProbeDataReply leak) {
        // The cast requires the reply data to be ConnectionLeakData.
        List elements = ((ConnectionLeakData) leak.getData()).getLeaks();
        // the model state and the event list are replaced together under the table's lock
        synchronized (((LeakTable) getTableHolder().getTablePanel()).getLock()) {
            getProbeModel().setState(leak.getRecordingInfo());
            getEvents().clear();
            getEvents().addAll(elements);
        }
        // When the view is hidden, the events are still replaced but the table is not refreshed.
        if (isViewVisible()) {
            // Table work is posted to the Swing event thread.
            SwingUtilities.invokeLater(() -> {
                refreshTable();
                // The filter text is set from getEmptyMessage only when the reply carried at least
                // one leak.
                if (!elements.isEmpty()) {
                    setFilterText(getEmptyMessage());
                }
            });
        }
    }

    @Override
    public void onUpdate(DataUpdate update) {

    }

    @Override
    protected LeakRowModel createLeakModel() {
        return new LeakRowModel(this);
    }

    @Override
    protected LeakTable createLeakTable() {
        return new LeakTable(this, getColumnSettings());
    }

    @Override
    protected boolean isNotHidden(ProbeVisibility.Entry visibility) {
        return !(visibility.isHidden());
    }
}
