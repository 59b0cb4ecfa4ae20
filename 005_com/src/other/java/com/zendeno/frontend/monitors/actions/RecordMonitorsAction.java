/*
 * Start/stop toggle for monitor recording, built on the shared named recording action. This
 * subclass supplies icons, titles, toolbar texts and descriptions for both states. It also maps
 * the recording state to a start or stop bookmark command and forwards each state change to the
 * monitors section. onMonitorEvent lets incoming probe snapshots update the toggle, but only when
 * they accept what the section has recorded.
 */
package com.zendeno.frontend.monitors.actions;

import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;

import javax.swing.Icon;

public class RecordMonitorsAction extends CommonNamedRecordingAction {
    private static final Icon monitorsIcon = DialogUtil.loadIcon("monitors_16.png");
    private static final Icon startSmallIcon = DialogUtil.loadIcon("monitors_start_16.png");
    private static final Icon startLargeIcon = DialogUtil.loadIcon("monitors_start_24.png");
    private static final Icon stopSmallIcon = DialogUtil.loadIcon("monitors_stop_16.png");
    private static final Icon stopLargeIcon = DialogUtil.loadIcon("monitors_stop_24.png");

    public RecordMonitorsAction(FrontendContext frontend) {
        super(frontend);
        // Stored before init() runs, so the value is already present during initialisation.
        putValue("commonIcon", monitorsIcon);
        init();
    }

    @Override
    public String getTitle() {
        // A fixed identifier, not a localized message.
        return "monitors";
    }

    @Override
    protected void onRecordingChanged(boolean recording) {
        // Keeps the monitors section's recording flag in step with the toggle.
        getFrontend().getSections().getSection(MonitorsSection.class)
                .setRecordMonitors(recording);
    }

    @Override
    protected BookmarkType createCommand(boolean recording) {
        // true gives RECORD_MONITORS_START and false gives RECORD_MONITORS_STOP.
        return recording ? BookmarkType.RECORD_MONITORS_START : BookmarkType.RECORD_MONITORS_STOP;
    }

    @Override
    protected Icon getStartSmallIcon() {
        return startSmallIcon;
    }

    @Override
    protected Icon getStartLargeIcon() {
        return startLargeIcon;
    }

    @Override
    protected Icon getStopSmallIcon() {
        return stopSmallIcon;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return stopLargeIcon;
    }

    @Override
    protected String showStoppedState() {
        // Label shown while recording is stopped.
        return MonitorMessages.getMessage("record.monitors.label");
    }

    @Override
    public String getStartTitle() {
        return MonitorMessages.getMessage("record.monitors.action");
    }
    
	@Override
	protected String getStartToolbarText() {
		return MonitorMessages.getMessage("record.monitors.toolbar");
	}

    @Override
    protected String getStartDescription() {
        return MonitorMessages.getMessage("record.monitors.description");
    }

    @Override
    public String getStopTitle() {
        return MonitorMessages.getMessage("stop.monitors.action");
    }

	@Override
	protected String getStopToolbarText() {
		return MonitorMessages.getMessage("stop.monitors.toolbar");
	}

	@Override
    protected String getStopDescription() {
        return MonitorMessages.getMessage("stop.monitors.description");
    }

    public void onMonitorEvent(ProbeSnapshot event) {
        // Snapshots that do not accept the section's recorded result are ignored.
        if (event.acceptsEvent(
                getFrontend().getSections().getSection(MonitorsSection.class).getRecordedResult())) {
            // The snapshot's overflow and pinned flags are handed to setRecordingLater.
            setRecordingLater(event.isOverflow(), event.isPinned());
        }
    }
}
