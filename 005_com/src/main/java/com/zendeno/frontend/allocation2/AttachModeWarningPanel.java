/*
 * Shows up to two warning tips about allocation recording. One appears when array tracking is
 * unavailable. The other appears when call stacks are approximate because method calls are sampled
 * by an agent other than JFR. updateWarnings reads the session and capabilities from the context
 * and turns them into two flags. collectWarnings then builds the tip list from those flags and
 * hands it to showTips.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.TipPanel;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.SessionConfig2;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

public class AttachModeWarningPanel extends TipPanel {
    private static final Insets WARNING_INSETS = new Insets(3, 0, 3, 0);
    private static final String WARNING_TEXT = AllocationMessages.getString("array.alloc.attach.mode.warning");

    public AttachModeWarningPanel() {
        super(WARNING_TEXT);
        setVisible(false);
    }

    @Override
    protected Insets getPadding() {
        return WARNING_INSETS;
    }

    public void updateWarnings(FrontendContext context) {
        SessionConfig2 session = context.getSessionConf();
        boolean availability = context.getCapabilities().isArrayTrackingAvailable();
        // A null session config yields no sampling warning, and the check stops before the
        // recording type is read.
        boolean usingApproximateSampling = session != null
                && session.getMethodCallRecordingType() == MethodCallRecordingType.SAMPLING
                && context.getEventBus().getAgentType() != AgentType.JFR;

        collectWarnings(availability, usingApproximateSampling);
    }

    private void collectWarnings(boolean trackingAvailable, boolean samplingNotification) {
        // The list is empty when tracking is available and no sampling applies; otherwise the
        // array warning comes before the sampling warning.
        List warnings = new ArrayList();
        if (!trackingAvailable)
            warnings.add(WARNING_TEXT);
        if (samplingNotification)
            warnings.add(AllocationMessages.getString("alloc.call.stacks.approximate.with.sampling.warning"));
        showTips(warnings);
    }
}
