/*
 * Toggle action that starts and stops complexity recording. It supplies the icons, texts and
 * bookmark commands that CommonNamedRecordingAction asks for. A toggle is mirrored into the CPU
 * view's hot spots view. Probe snapshots that accept that view's recording request update the
 * action's state through setRecordingLater.
 */
package com.zendeno.frontend.complexity.action;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;

import javax.swing.Icon;

public class RecordComplexityAction extends CommonNamedRecordingAction {

    private static final Icon START_ICON_SMALL = DialogUtil.loadIcon("method_statistics_start_16.png"); //$NON-NLS-1$
    private static final Icon START_ICON_LARGE = DialogUtil.loadIcon("method_statistics_start_24.png"); //$NON-NLS-1$
    private static final Icon STOP_ICON_SMALL = DialogUtil.loadIcon("method_statistics_stop_16.png"); //$NON-NLS-1$
    private static final Icon STOP_ICON_LARGE = DialogUtil.loadIcon("method_statistics_stop_24.png"); //$NON-NLS-1$

    private CpuView owner;

    public RecordComplexityAction(CpuView owner) {
        super(owner.getOwner());
        this.owner = owner;
        // init runs only after owner is assigned, so any override it reaches finds owner already
        // set.
        init();
    }

    @Override
    protected void onRecordingChanged(boolean isSelected) {
        owner.getHotSpotsView().setRecording(isSelected);
    }

    @Override
    protected BookmarkType createCommand(boolean startNatives) {
        // true selects COMPLEXITY_START and false selects COMPLEXITY_STOP.
        return startNatives ? BookmarkType.COMPLEXITY_START : BookmarkType.COMPLEXITY_STOP;
    }

    @Override
    protected Icon newToggleButton() {
        // Start icons come from newToggleButton and getLargeIcon, and stop icons come from
        // getIconSize and getRecordingLargeIcon.
        return START_ICON_SMALL;
    }

    @Override
    protected Icon getLargeIcon() {
        return START_ICON_LARGE;
    }

    @Override
    protected Icon getIconSize() {
        return STOP_ICON_SMALL;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return STOP_ICON_LARGE;
    }

    @Override
    public String getTitle() {
        // A fixed, non-localized identifier, unlike the other texts, which are loaded from
        // CpuMessages.
        return "complexity"; //$NON-NLS-1$
    }

    @Override
    protected String showStoppedState() {
        return CpuMessages.getString("record.complexity.label"); //$NON-NLS-1$
    }

    @Override
    public String getStartTitle() {
        return CpuMessages.getString("record.complexity.action"); //$NON-NLS-1$
    }

    @Override
    protected String getStartToolbarText() {
        return CpuMessages.getString("record.complexity.toolbar"); //$NON-NLS-1$
    }

    @Override
    protected String getStartDescription() {
        return CpuMessages.getString("record.complexity.description"); //$NON-NLS-1$
    }

    @Override
    public String getStopTitle() {
        return CpuMessages.getString("stop.complexity.action"); //$NON-NLS-1$
    }

    @Override
    protected String getStopToolbarText() {
        return CpuMessages.getString("stop.complexity.toolbar"); //$NON-NLS-1$
    }

    @Override
    protected String getStopDescription() {
        return CpuMessages.getString("stop.complexity.description"); //$NON-NLS-1$
    }

    public void handleEvent(ProbeSnapshot snapshot) {
        // Only snapshots matching the current recording request change state. Their heap-dump and
        // thread-dump flags are passed on.
        if (snapshot.acceptsEvent(owner.getHotSpotsView().getRecordingRequest())) {
            setRecordingLater(snapshot.isHeapDump(), snapshot.isThreadDump());
        }
    }
}
