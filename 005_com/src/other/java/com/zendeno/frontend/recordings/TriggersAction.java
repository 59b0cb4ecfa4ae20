/*
 * Recording-style toggle that enables or disables triggers on the agent. The superclass supplies
 * the toggle mechanics; this class supplies labels, icons and bookmark types for each side. On
 * each change it sends an ENABLE_TRIGGERS command and keeps the returned result. A later probe
 * snapshot updates the button only if it accepts that kept result.
 */
package com.zendeno.frontend.recordings;

import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.RecordAllocationRequest;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.toolbar.actions.RecordingAction;

import javax.swing.Icon;

public class TriggersAction extends RecordingAction {

    public static final Icon triggerIcon = DialogUtil.loadIcon("trigger_16.png");

    private static final Icon enableSmallIcon = DialogUtil.loadIcon("triggers_enable_16.png");

    private static final Icon enableLargeIcon = DialogUtil.loadIcon("triggers_enable_24.png");

    private static final Icon disableSmallIcon = DialogUtil.loadIcon("triggers_disable_16.png");

    private static final Icon disableLargeIcon = DialogUtil.loadIcon("triggers_disable_24.png");

    /**
     * Last result from execute. Volatile so that a write in onRecordingChanged is visible to
     * onStateChanged on any thread.
     */
    private volatile AgentConnection.ExecutionResult state;

    public TriggersAction(FrontendContext frame) {
        super(frame);
        putValue("commonName", FrontendMessages.getMessage("enable.triggers.common"));
        putValue("commonIcon", triggerIcon);
        // Called last, after the common name and icon have been set.
        init();
    }

    @Override
    public String getTitle() {
        return "triggers";
    }

    @Override
    protected Icon getSmallIcon() {
        // The idle icons show enabling; the recording icons show disabling.
        return enableSmallIcon;
    }

    @Override
    protected Icon getLargeIcon() {
        return enableLargeIcon;
    }


    @Override
    protected Icon getRecordingSmallIcon() {
        return disableSmallIcon;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return disableLargeIcon;
    }

    @Override
    protected BookmarkType createCommand(boolean on) {
        // true maps to TRIGGERS_ENABLE and false to TRIGGERS_DISABLE.
        return on ? BookmarkType.TRIGGERS_ENABLE : BookmarkType.TRIGGERS_DISABLE;
    }

    @Override
    public String getStartTitle() {
        return FrontendMessages.getMessage("enable.triggers.action");
    }

    @Override
    protected String getStartToolbarText() {
        return FrontendMessages.getMessage("enable.triggers.toolbar");
    }

    @Override
    protected String getStartDescription() {
        return FrontendMessages.getMessage("enable.triggers.description");
    }

    @Override
    public String getStopTitle() {
        return FrontendMessages.getMessage("disable.triggers.action");
    }

    @Override
    protected String getStopToolbarText() {
        return FrontendMessages.getMessage("disable.triggers.toolbar");
    }

    @Override
    protected String getStopDescription() {
        return FrontendMessages.getMessage("disable.triggers.description");
    }

    @Override
    protected void onRecordingChanged(boolean on) {
        // The flag is wrapped in a RecordAllocationRequest, and the result replaces any earlier
        // one. With a NullSession connection, this is its shared empty result.
        state = getFrontend().getConnection().execute(CommandType.ENABLE_TRIGGERS, new RecordAllocationRequest(on));
    }

    public void onStateChanged(ProbeSnapshot snapshot) {
        // state is null until the first toggle and is passed as is. If the snapshot accepts it,
        // the button follows the snapshot's record-all flag, with false as the second argument.
        if (snapshot.acceptsEvent(state)) {
            setRecordingLater(snapshot.isRecordAll(), false);
        }
    }
}
