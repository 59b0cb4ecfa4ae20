/*
 * An HTML message panel docked at the top of a thread tree view. It lists warnings about a CPU
 * recording: the session status warning, a buffer too small for async sampling, and allocation and
 * CPU recording running together. It starts cleared, and showWarnings replaces the messages only
 * when at least one warning was collected.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.HtmlMessagePanel;
import com.zendeno.core.snapshot.params.CallRecordingType;
import com.zendeno.core.snapshot.result.CpuRecordingState;
import com.zendeno.frontend.ProfilerFrame;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.util.ArrayList;
import java.util.List;

public class WarningPanel extends HtmlMessagePanel {
    private ProfilerFrame frame;

    public WarningPanel(ProfilerFrame frame) {
        super("");
        this.frame = frame;
        clear();
    }

    protected ProfilerFrame getFrame() {
        return frame;
    }

    public void addTo(ThreadTreeView view) {
        view.getContentPanel().add(this, "dock north, gapbottom unrel");
    }

    /**
     * With no warnings the panel keeps whatever it already shows; clearing goes through clear, as
     * resetWarnings in the view does.
     */
    public void showWarnings(CpuRecordingState cpuState) {
        List lines = new ArrayList();
        collectWarnings(cpuState, lines);
        if(!lines.isEmpty()) {
            setMessages(lines);
        }
    }

    /**
     * Lines are added in a fixed order: session warning, then buffer size, then the allocation
     * warning. Subclasses can override this to add more lines.
     */
    protected void collectWarnings(CpuRecordingState cpuState, List<String> lines) {
        String message = frame.getSession().getStatus().getWarningMessage();
        if (message != null) {
            // shown as HTML, so angle brackets are escaped
            lines.add(message.replace("<", "&lt;").replace(">", "&gt;"));
        }

        if (cpuState.isBufferTooSmall()) {
            lines.add(CommonMessages.getString("buffer.size.for.0.too.small",
                    new Object[]{CallRecordingType.ASYNC_SAMPLING.toString().toLowerCase()}));
        }

        if (cpuState.isAllocAndCpuRecording()) {
            lines.add(CommonMessages.getString("alloc.and.cpu.recording.together.warning"));
        }
    }

}
