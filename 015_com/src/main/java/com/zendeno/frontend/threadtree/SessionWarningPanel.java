/*
 * Message panel docked at the top of a CPU tree view that gathers warnings about the recording
 * session and shows them together. The warnings come from the session info (async sampling
 * fallback) and from a RecordingStatus (buffer overflow, simultaneous allocation recording).
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.MessagePanel;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.data.stats.RecordingStatus;
import com.zendeno.frontend.FrontendContext;

import java.util.ArrayList;
import java.util.List;

public class SessionWarningPanel extends MessagePanel {

    private FrontendContext session;

    public SessionWarningPanel(FrontendContext frontendContext) {
        super("");
        session = frontendContext;
        // Starts with no messages, so the panel shows nothing until addWarnings finds a warning.
        clearMessages();
    }

    public void addTo(CpuTreeView graphView) {
        // The constraint docks the panel at the top of the view panel with an unrelated-size gap
        // below it.
        graphView.getViewPanel().add(this, "dock north, gapbottom unrel");
    }

    public void addWarnings(RecordingStatus nodeStatistics) {
        List<String> warnings = new ArrayList<>();

        // Checks run in a fixed order: fallback, buffer overflow, then allocation recording. The
        // messages appear in that order.
        if (session.getSessionInfo().isAsyncSamplingFallback()) {
            warnings.add(MethodCallRecordingType.ASYNC_SAMPLING + " is not available for the target platform, using " + MethodCallRecordingType.SAMPLING.toString().toLowerCase() + " instead.");
        }

        if (nodeStatistics.isBufferOverflow()) {
            warnings.add("The configured buffer size for " + MethodCallRecordingType.ASYNC_SAMPLING.toString().toLowerCase() + " is too small, some samples have been discarded." +
                    " Consider increasing the buffer size in the session settings.");
        }

        if (nodeStatistics.isAllocationRecordingActive()) {
            warnings.add("Allocation recording was active at the same time as CPU recording." +
                    " Measured times may be distorted significantly.");
        }

        // An empty list skips showMessages, so addWarnings leaves any messages already shown in
        // place.
        if (!warnings.isEmpty()) {
            showMessages(warnings);
        }
    }
}
