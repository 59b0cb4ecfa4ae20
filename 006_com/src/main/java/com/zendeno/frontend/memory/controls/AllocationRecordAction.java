/*
 * Toggle action that turns allocation call stack recording on and off for the session, built on
 * AbstractRecordAction. The superclass gets the icons, labels and bookmark types from the
 * overrides here. On each state change the new state goes to the session control. The first time
 * recording is switched on, it queues an AllocationWarningTask that explains the overhead.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * An action that starts and stops allocation stack recording.
 */
public class AllocationRecordAction extends AbstractRecordAction {
    private static final Icon MEMORY_ICON = FrontendUtil.loadImage("memory_16.png"),
            RECORD_MEMORY_ICON_16 = FrontendUtil.loadImage("record_memory_16.png"),
            RECORD_MEMORY_ICON_24 = FrontendUtil.loadImage("record_memory_24.png"),
            STOP_MEMORY_ICON_16 = FrontendUtil.loadImage("stop_memory_16.png"),
            STOP_MEMORY_ICON_24 = FrontendUtil.loadImage("stop_memory_24.png");

    /**
     * Package-private so that AllocationWarningTask can set it once its dialog has been shown;
     * while it is false, each start of recording queues the warning again.
     */
    boolean warningShown = false;

    public AllocationRecordAction(FrontendFrame frame) {
        super(frame);
        // The plain memory icon goes under a separate "commonIcon" key, next to the record and
        // stop icons that the overrides below supply.
        putValue("commonIcon", MEMORY_ICON);
        initState();

    }

    @Override
    public String getLabel() {
        return "alloc";
    }

    @Override
    protected void onRecordingChanged(boolean currentState, AppFrame parent) {
        FrontendFrame frame = getOwner();
        // The session control must follow every toggle, both on and off, before the warning check
        // runs.
        frame.getSessionControl().setAllocRecording(currentState);
        // The warning appears only when recording starts. It is queued with invokeLater, so it
        // shows after the current event is handled rather than inside it.
        if (currentState && !warningShown) {
            SwingUtilities.invokeLater(new AllocationWarningTask(this, parent));
        }
    }

    @Override
    protected BookmarkType createCommand(boolean currentState) {
        // true maps to RECORD_MEMORY_START and false to RECORD_MEMORY_STOP.
        return currentState ? BookmarkType.RECORD_MEMORY_START
                : BookmarkType.RECORD_MEMORY_STOP;
    }

    @Override
    protected Icon getSmallIcon() {
        return RECORD_MEMORY_ICON_16;
    }

    @Override
    protected Icon getLargeIcon() {
        return RECORD_MEMORY_ICON_24;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return STOP_MEMORY_ICON_16;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return STOP_MEMORY_ICON_24;
    }

    @Override
    protected String getItemName() {
        return "allocation call stack data";
    }

    @Override
    protected String getToolbarItemName() {
        return "Memory";
    }
}
