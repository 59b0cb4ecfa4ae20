/*
 * Start and stop controls for call trace recording, built on a data panel tied to the view's
 * session. When recording is switched on, a memory warning may be shown first, and the user can
 * turn it off in the shared session status. In every case the view is then told the new recording
 * state. The other methods supply the bookmark type for start and stop, the small and large start
 * and stop icons, and the label text.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.CascadeFrame;
import com.app.ui.MessageDialogs;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.settings2.SessionStatus;
import com.zendeno.frontend.view.detail.panel.AbstractDataPanel;
import com.zendeno.frontend.calltracer.CallTracerView;

import javax.swing.Icon;

/**
 * Start and stop controls for recording call traces.
 */
public class TracerControls extends AbstractDataPanel{
    private static final Icon startIcon16 = FrontendUtil.loadImage("call_tracer_start_16.png");
    private static final Icon startIcon24 = FrontendUtil.loadImage("call_tracer_start_24.png");
    private static final Icon stopIcon16 = FrontendUtil.loadImage("call_tracer_stop_16.png");
    private static final Icon stopIcon24 = FrontendUtil.loadImage("call_tracer_stop_24.png");
    private CallTracerView view;
    /**
     * Starts false and becomes true only when the warning branch runs; nothing here resets it, so
     * it records whether the warning was already shown, not whether recording is active.
     */
    private boolean recording;

    /**
     * Creates the controls for the given view.
     *
     * @param view the creating view
     */
    public TracerControls(CallTracerView view){
        super(view.getSession());
        this.view = view;
    }

    protected void onRecordingToggled(boolean enableRecording, CascadeFrame frame){
        SessionStatus sessionStatus = AppServices.getInstance().getSettings().getSessionStatus();

        // The memory warning is shown at most once per instance.
        if (enableRecording && sessionStatus.isRecordingWarningEnabled() && !recording){
            FrontendApplication.showMessageInternal(frame,
                    "Recording call traces can be a very memory-intensive operation.\n\n"
                            + "To avoid excessive memory consuption, the number of recorded traces is capped.\n"
                            + "The cap can be configured in the view settings dialog for this view.",
                    1, true);
            // If the user ticked the option not to show the message again, the warning is disabled
            // in the session status and the main windows are refreshed.
            if (MessageDialogs.isDontShowAgainSelected()){
                sessionStatus.setRecordingWarningEnabled(false);
                AppServices.getInstance().refreshMainWindows();
            }

            recording = true;
        }

        // Runs whether or not the warning appeared, both when enabling and when disabling
        // recording.
        view.onRecordingChanged(enableRecording);
    }

    protected BookmarkType stateFor(boolean enable){
        return enable ? BookmarkType.CALL_TRACING_START : BookmarkType.CALL_TRACING_STOP;
    }

    protected Icon getStartIcon(){
        return startIcon16;
    }

    protected Icon getStartLargeIcon(){
        return startIcon24;
    }

    protected Icon getStopIcon(){
        return stopIcon16;
    }

    protected Icon getStopLargeIcon(){
        return stopIcon24;
    }

    /**
     * Return a label describing what is being recorded, e.g. call traces.
     *
     * @return label for the recorded items
     */
    protected String getLabel(){
        return "call traces";
    }
}
