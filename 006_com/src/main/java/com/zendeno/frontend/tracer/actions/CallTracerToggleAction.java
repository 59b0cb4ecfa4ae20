/*
 * Start/stop toggle for recording call traces, with its recording state handled by the
 * AbstractRecordAction base. On a state change it shows a memory warning the first time recording
 * starts, then passes the new state to the TracerView. Its icons and bookmark types come in start
 * and stop pairs, chosen by the recording state.
 */
package com.zendeno.frontend.tracer.actions;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.settings.HelpTopic;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.frontend.tracer.TracerView;

import javax.swing.Icon;

/**
 * Toggle action that starts and stops the call tracer
 */
public class CallTracerToggleAction extends AbstractRecordAction {
    /**
     * The start icons show while idle and the stop icons while recording, each in a 16 and a 24
     * pixel size.
     */
    private static final Icon CALL_TRACER_START_16 = FrontendUtil.loadImage("call_tracer_start_16.png");
    private static final Icon CALL_TRACER_START_24 = FrontendUtil.loadImage("call_tracer_start_24.png");
    private static final Icon CALL_TRACER_STOP_16 = FrontendUtil.loadImage("call_tracer_stop_16.png");
    private static final Icon CALL_TRACER_STOP_24 = FrontendUtil.loadImage("call_tracer_stop_24.png");

    private TracerView view;
    /**
     * Per action instance, so the warning shows at most once for each action.
     */
    private boolean warningShown;

    public CallTracerToggleAction(TracerView view) {
        super((FrontendFrame)view.getSession());
        this.view = view;
        initState();
    }

    @Override
    protected void onRecordingChanged(boolean isRecording, AppFrame frame) {
        // Shown only on starting, and only once. Stopping never shows it.
        if (isRecording && !warningShown) {
            FrontendUtil
                    .showMessage(
                            frame,
                            "Recording call traces can be a very memory-intensive operation.\n"
                                    + "\n"
                                    + "To avoid excessive memory consumption, the number of recorded traces is capped.\n"
                                    + "The cap can be configured in the view settings dialog for this view.",
                            1, HelpTopic.CALL_TRACER_WARNING);
            // Set after the message call, so the flag is set only once the message has been shown.
            warningShown = true;
        }
        // Runs on both start and stop, whether or not the warning was shown.
        view.setTracingActive(isRecording);
    }

    @Override
    protected BookmarkType createCommand(boolean isRecording) {
        // Starting maps to CALL_TRACING_START and stopping to CALL_TRACING_STOP.
        return isRecording ? BookmarkType.CALL_TRACING_START : BookmarkType.CALL_TRACING_STOP;
    }

    @Override
    protected Icon getSmallIcon() {
        return CALL_TRACER_START_16;
    }

    @Override
    protected Icon getLargeIcon() {
        return CALL_TRACER_START_24;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return CALL_TRACER_STOP_16;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return CALL_TRACER_STOP_24;
    }

    @Override
    public String getLabel() {
        return "callTracer";
    }

    @Override
    protected String getItemName() {
        return "call traces";
    }

    @Override
    protected String getToolbarItemName() {
        return "Traces";
    }
}
