/*
 * Time tree node for the hot spots tree. It always reports time info, marks no siblings, and can
 * add an inherent-time suffix to its label.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.threadtree.AbstractTimeTreeNode;
import com.zendeno.session.view.Metric;

public class HotSpotsTreeTable extends AbstractTimeTreeNode {
    public HotSpotsTreeTable(CallNodeData2 userObject, CallTree callTree) {
        super(userObject, callTree);
    }

    /**
     * The tested value is the formatted percent scaled by the inherent share of total time. For
     * example, 40 percent with 50 of 200 units inherent gives 40 * 50 / 200 = 10, which is hidden
     * under a threshold of 12.
     */
    public boolean isBelowThreshold() {
        Metric metric = computeTotalTime();
        // Threshold applies only when enabled, not to the root, and when the total is nonzero,
        // avoiding division by zero.
        if (metric.isHideCalls() && getTotalTime() != 0 && !isRoot()) {
            return Float.parseFloat(formatPercent()) * getInherentTime() / getTotalTime() < metric.getThreshold();
        }

        return false;
    }

    @Override
    protected String markSiblings() {
        return "";
    }

    protected boolean hasTimeInfo() {
        return true;
    }

    @Override
    protected void appendLabel(StringBuilder labelBuilder) {
        super.appendLabel(labelBuilder);
        Metric metric = computeTotalTime();
        // The suffix is added only when the metric asks for inherent time, and never on the root.
        if (metric.isShowInherentTime() && !isRoot()) {
            labelBuilder.append("- inh. ");
            appendTimeValue(metric, getInherentTime(), labelBuilder);
        }
    }

    protected boolean isHotSpotNode() {
        return true;
    }
}
