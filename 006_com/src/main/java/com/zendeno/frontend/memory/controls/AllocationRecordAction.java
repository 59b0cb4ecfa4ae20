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
     * Set by AllocationWarningTask once the message has been shown, so later starts skip the
     * warning.
     */
    boolean warningShown = false;

    public AllocationRecordAction(FrontendFrame frame) {
        super(frame);
        putValue("commonIcon", MEMORY_ICON);
        initState();

    }

    @Override
    public String getDataKey() {
        return "alloc";
    }

    @Override
    protected void applyChange(boolean currentState, AppFrame parent) {
        FrontendFrame frame = getFrame();
        // The session is told the new recording state first. The warning follows only when
        // recording starts and has not been shown yet.
        frame.getSessionControl().setAllocRecording(currentState);
        if (currentState && !warningShown) {
            // invokeLater lets applyChange return before the dialog appears. The flag is set
            // inside the task, not here.
            SwingUtilities.invokeLater(new AllocationWarningTask(this, parent));
        }
    }

    @Override
    protected BookmarkType getRecordAction(boolean currentState) {
        // Starting and stopping map to the start and stop memory recording bookmarks.
        return currentState ? BookmarkType.RECORD_MEMORY_START
                : BookmarkType.RECORD_MEMORY_STOP;
    }

    @Override
    protected Icon getRecordIcon16() {
        return RECORD_MEMORY_ICON_16;
    }

    @Override
    protected Icon getRecordIcon24() {
        return RECORD_MEMORY_ICON_24;
    }

    @Override
    protected Icon getStopIcon16() {
        return STOP_MEMORY_ICON_16;
    }

    @Override
    protected Icon getStopIcon24() {
        return STOP_MEMORY_ICON_24;
    }

    @Override
    protected String showIdleState() {
        return "allocation call stack data";
    }

    @Override
    protected String showRecordingState() {
        return "Memory";
    }
}
