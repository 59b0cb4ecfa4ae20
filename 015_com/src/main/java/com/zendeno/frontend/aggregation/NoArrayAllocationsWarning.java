/*
 * Shows allocation-recording warnings that are rebuilt from the current context on each call to
 * update. The panel starts hidden. update adds one message when the action host does not record
 * array allocations. It adds another when the session samples method calls with a profiling engine
 * other than JFR.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.WarningPanel;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.session.ProfilingEngine;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

public class NoArrayAllocationsWarning extends WarningPanel {

    private static final Insets MARGIN = new Insets(3,0,3,0);

    private static final String NO_ARRAY_MESSAGE =
        "No array allocations are recorded. To record array allocations, do not profile in attach mode.";

    public NoArrayAllocationsWarning()
    {
        super(NO_ARRAY_MESSAGE);
        setVisible(false);
    }

    @Override
    protected Insets getMargin()
    {
        return MARGIN;
    }

    public void update(FrontendContext ctx)
    {
        ActionHost host = ctx.getActionHost();
        SessionConfig conf = ctx.getSessionConf();
        // A null session configuration counts as not sampling, so only the array-allocation
        // message can appear.
        boolean sampling = conf != null && conf.getProbeMode() == MethodCallRecordingType.SAMPLING;
        setWarnings(
            host.recordsArrayAllocations(),
            sampling && ctx.getActionHost().getProfilingEngine() != ProfilingEngine.JFR
        );
    }

    /**
     * The first flag is true when array allocations are recorded, so its message is added on
     * false; for example (false, true) yields both messages in that order, and (true, false)
     * yields an empty list.
     */
    private void setWarnings(boolean noArrayAllocations, boolean noStackTrace)
    {
        List<String> warnings = new ArrayList<>();
        if (!noArrayAllocations) {
            warnings.add(NO_ARRAY_MESSAGE);
        }
        if (noStackTrace) {
            warnings.add("Allocation call stacks are only approximate when sampling is used. " +
                "Use instrumentation for exact call stacks.");
        }

        setMessages(warnings);
    }

}
