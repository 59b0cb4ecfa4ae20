/*
 * Gathers warning texts for a profiling data view and shows them as tips in a panel docked at the
 * top of the view's filter area. The warnings come from the profiling session status and from two
 * flags on the timed data, and the panel is only asked to show tips when at least one applies.
 */
package com.zendeno.frontend.callstack.nodes;

import com.welneria.framework.gui.TipPanel;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.AbstractTimedData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel that displays warnings about a profiling data view.
 */
public class WarningPanel extends TipPanel {
    private FrontendContext frontend;

    public WarningPanel(FrontendContext frontend) {
        // Starts with empty text, and reset() is called right after the frontend is stored.
        super("");
        this.frontend = frontend;
        reset();
    }

    protected FrontendContext getFrontend() {
        return frontend;
    }

    public void addToPanel(AbstractProfilingView profilingView) {
        // Layout constraint string that docks the panel at the north edge of the filter area with
        // an unrelated-size gap below it.
        profilingView.getFilterState().add(this, "dock north, gapbottom unrel");
    }

    public void showWarnings(AbstractTimedData timedData) {
        List<String> tips = new ArrayList<String>();
        collectWarnings(timedData, tips);
        // showTips is called only when at least one tip exists; an empty list leaves the panel as
        // it was.
        if (!tips.isEmpty()) {
            showTips(tips);
        }
    }

    protected void collectWarnings(AbstractTimedData timedData, List<String> tips) {
        String warning = frontend.getProfilingSession().getStatus().getWarning();
        if (warning != null) {
            // Angle brackets are escaped so the session warning appears as literal text rather
            // than being read as HTML tags.
            tips.add(warning.replace("<", "&lt;").replace(">", "&gt;"));
        }
        // When the timed data reports wasActive, a tip about a too small buffer is added, with the
        // async sampling type name lowercased as its argument.
        if (timedData.wasActive()) {
            tips.add(CommonMessages.getString("buffer.size.for.0.too.small",
                    new Object[]{MethodCallRecordingType.ASYNC_SAMPLING.toString().toLowerCase()}));
        }
        if (timedData.isFlaggedValue()) {
            tips.add(CommonMessages.getString("alloc.and.cpu.recording.together.warning"));
        }
    }
}
