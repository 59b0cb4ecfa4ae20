/*
 * Toolbar action that starts and stops CPU recording for one profiling session. The recording base
 * class calls recordingChanged with the new state and the component to show messages on; this
 * class copies that state into the session's recording state. The remaining overrides supply what
 * the base class needs to label and draw the action: the CPU icons, the display names and the
 * bookmark type that marks where recording started or stopped.
 */
package com.zendeno.frontend.cpu;

import com.toolkit.swing.components.OwnerComponent;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.comm.settings.RecordingType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.SessionFrame;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.config.warnings.WarningType;
import com.zendeno.frontend.views.shared.recording.RecordingAction;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class CpuRecordingAction extends RecordingAction {
    /**
     * The four icons are loaded once, in the static block, and every instance returns the same
     * objects from the icon getters.
     */
    private static final Icon recordCpuSmallIcon;
    private static final Icon recordCpuLargeIcon;
    private static final Icon stopCpuSmallIcon;
    private static final Icon stopCpuLargeIcon;
    private SessionFrame owner;
    /**
     * Set after the dynamic-instrumentation warning has been handed to the message dialog, so each
     * action instance offers that warning at most once.
     */
    private boolean warningShown;
    static {
        recordCpuSmallIcon = FrontendApplication.loadIcon("record_cpu_16.png");
        recordCpuLargeIcon = FrontendApplication.loadIcon("record_cpu_24.png");
        stopCpuSmallIcon = FrontendApplication.loadIcon("stop_cpu_16.png");
        stopCpuLargeIcon = FrontendApplication.loadIcon("stop_cpu_24.png");
    }

    public CpuRecordingAction(SessionFrame owner) {
        super(owner.getSession());
        this.owner = owner;
    }

    @Override
    protected void recordingChanged(boolean recording, OwnerComponent listener) {
        final ProfilingSession session = owner.getSession();
        session.getRecordingState().setCpuRecording(recording);
        if (recording) {
            // The warning applies only when recording starts and the profiling settings use
            // dynamic instrumentation; sampling or any other recording type skips it.
            if (!warningShown && session.getSessionSettings().getProfilingSettings().getRecordingType() == RecordingType.DYNAMIC_INSTRUMENTATION) {
                // The message is deferred to the Swing event queue, so the recording state change
                // finishes before the dialog opens.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        FrontendApplication.showOptionalMessage(
                            listener,
                            "CPU recording with dynamic instrumentation can provide inaccurate results for\n" +
                                "short-running methods until auto-tuning results have been applied.\n\n" +
                                "To profile large numbers of short-running method calls, please consider to\n" +
                                "choose \"Sampling\" as the method call recording type in the profiling settings.", 1, WarningType
                                .DYNAMIC_INSTRUMENTATION_WARNING);
                        // Set inside the deferred runnable, so two quick starts before it runs
                        // could both queue the message.
                        warningShown = true;
                    }

                });
            }
        }
    }

    @Override
    protected BookmarkType getBookmarkType(boolean flag) {
        // True maps to the start bookmark and false to the stop bookmark, matching the recording
        // state passed to recordingChanged.
        return flag ? BookmarkType.RECORD_CPU_START : BookmarkType.RECORD_CPU_STOP;
    }

    @Override
    protected Icon getStartSmallIcon() {
        return recordCpuSmallIcon;
    }

    @Override
    protected Icon getStartLargeIcon() {
        return recordCpuLargeIcon;
    }

    @Override
    protected Icon getStopSmallIcon() {
        return stopCpuSmallIcon;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return stopCpuLargeIcon;
    }

    @Override
    protected String getDataName() {
        return "CPU data";
    }

    @Override
    protected String getShortName() {
        return "CPU";
    }

}
