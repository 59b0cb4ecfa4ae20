/*
 * Action that starts and stops CPU recording, filling in the icons, labels, descriptions and
 * bookmark types the CommonNamedRecordingAction base asks for. Each recording change is forwarded
 * to the CpuView section, and applyStatus updates the action from a probe snapshot.
 */
package com.zendeno.frontend.cpu.view.action;

import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.cpu.view.CpuMessages;

import javax.swing.Icon;

public class CpuRecordAction extends CommonNamedRecordingAction {
    /**
     * Shown as the common icon; the record and stop states each have a normal and a large icon.
     */
    private static final Icon CPU_ICON = DialogUtil.loadIcon("cpu_16.png");

    private static final Icon RECORD_ICON = DialogUtil.loadIcon("record_cpu_16.png");
    private static final Icon RECORD_LARGE_ICON = DialogUtil.loadIcon("record_cpu_24.png");

    private static final Icon STOP_ICON = DialogUtil.loadIcon("stop_cpu_16.png");
    private static final Icon STOP_LARGE_ICON = DialogUtil.loadIcon("stop_cpu_24.png");

    ////// CONSTRUCTORS //////

    public CpuRecordAction(FrontendContext frontend) {
        super(frontend);

        // Stored before init() so the value is present when init runs.
        putValue("commonIcon", CPU_ICON);

        init();
    }

    @Override
    public String getTitle() {
        // Not taken from CpuMessages, unlike the other texts.
        return "cpu";
    }

    ///// HOOKS /////

    @Override
    protected void onRecordingChanged(boolean newState) {
        // Keeps the CPU view's record flag in step with the action's new state.
        getFrontend().getSections().getSection(CpuView.class).setRecordCpu(newState);
    }

    @Override
    protected BookmarkType getBookmarkType(boolean isRecording) {
        // true selects the start bookmark, false the stop bookmark.
        return isRecording ? BookmarkType.RECORD_CPU_START : BookmarkType.RECORD_CPU_STOP;
    }

    @Override
    protected Icon getRecordingIcon() {
        return RECORD_ICON;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return RECORD_LARGE_ICON;
    }

    @Override
    protected Icon getStopIcon() {
        return STOP_ICON;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return STOP_LARGE_ICON;
    }

    @Override
    protected String getRecordLabel() {
        return CpuMessages.getString("record.cpu.label");
    }

    @Override
    public String getStartTitle() {
        return CpuMessages.getString("record.cpu.action");
    }

    @Override
    protected String getStartToolbarText() {
        return CpuMessages.getString("record.cpu.toolbar");
    }

    @Override
    protected String getStartDescription() {
        return CpuMessages.getString("record.cpu.description");
    }

    @Override
    public String getStopTitle() {
        return CpuMessages.getString("stop.cpu.action");
    }

    @Override
    protected String getStopToolbarText() {
        return CpuMessages.getString("stop.cpu.toolbar");
    }

    @Override
    protected String getStopDescription() {
        return CpuMessages.getString("stop.cpu.description");
    }

    public void applyStatus(ProbeSnapshot status) {
        // Only snapshots that accept the CpuView's current recording handle change the action;
        // others are ignored. The new state comes from the snapshot's event-based flag, with its
        // GC flag passed along.
        if (status.acceptsEvent(getFrontend().getSections().getSection(CpuView.class).getRecordingHandle())) {
            setRecordingLater(status.isEventBased(), status.isGcEnabled());
        }
    }
}
