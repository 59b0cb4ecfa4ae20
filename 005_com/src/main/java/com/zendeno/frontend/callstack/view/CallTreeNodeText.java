/*
 * Builds the detail text of a call tree node that shows inherited time. appendDetail writes the
 * self part, then an "inh." part with the inherent time. appendDetailFor and appendSelfFirst
 * together handle time moved into a node, so a node holding only moved time shows the moved figure
 * without an empty self part. Counts use the child count of NodeMetrics nodes and fall back to hit
 * counts.
 */
package com.zendeno.frontend.callstack.view;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MovedTimeNode;
import com.zendeno.core.tree.NodeMetrics;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.display.Measurement;
import com.zendeno.frontend.callstack.nodes.AbstractTimeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.display.units.ScaleOption;

public class CallTreeNodeText extends AbstractTimeNode {
    /**
     * CallTreeLegend also uses this prefix to key the inherited legend entry and to match node
     * text for selection, so changing it affects both.
     */
    public static final String INHERITED_PREFIX = "inh.";


    public CallTreeNodeText(CallTreeNode2 node, ThreadTreeModel model) {
        super(node, model);
    }


    @Override
    public boolean isBelowThreshold() {
        TimeViewSettings settings = getSettings();
        // True only when the percentage threshold is enabled, the self value is nonzero (which
        // keeps the division defined) and there is no terminal child. For example, percent 20,
        // inherent 5 and self 10 give 10, which is below a threshold of 15.
        return settings.isUsePercentageThreshold() &&
               getSelfValue() != 0 &&
               !getTree().hasTerminalChild() &&
               (getPercent() * getInherentValue()) / getSelfValue() < settings.getPercentageThreshold();
    }


    @Override
    public String getCallSites() {
        return "";
    }


    @Override
    public boolean isInheritedNode() {
        return true;
    }


    @Override
    protected void appendDetail(StringBuilder builder) {
        // The base detail is added only when appendSelf reports that it wrote the self part.
        if (appendSelf(builder)) {
            super.appendDetail(builder);
        }
        TimeViewSettings settings = getSettings();
        if (settings.isShowInherentTime() && !isExcluded()) {
            builder.append("- ").append(INHERITED_PREFIX).append(' ');
            appendInherent(settings, getInherentValue(), builder);
        }
    }


    // Appends the time moved into this node; returns whether own values still follow.
    @Override
    protected boolean appendDetailFor(StringBuilder buffer, MovedTimeNode child) {
        boolean wasSelfAppended = true;
        // Returns true when there is no moved time or time display is off. It returns false only
        // when the moved text was written and the child has neither value nor hits, so no trailing
        // separator is left for own values that are absent.
        if (child.getMovedTime() > 0) {
            TimeViewSettings settings = getSettings();
            if (settings.isShowTime()) {
                if (buffer.length() > 0) {
                    buffer.append("- ");
                }
                buffer.append("moved ");
                // Excluded nodes get the plain scaled time; other nodes get the time with a delta
                // relative to the percentage root.
                if (isExcluded()) {
                    ValueFormatter.appendValue(
                        buffer, child.getMovedTime(), Measurement.TIME, (ScaleOption) settings.getScale2());
                    buffer.append(' ');
                } else {
                    ValueFormatter.appendTimeWithDelta(
                        child.getMovedTime(), child.getMovedCount(), buffer, settings, getPercentRoot());
                }
                if (getSettings().isShowInvocationCount() && !isRemote()) {
                    buffer.append("- ");
                    appendInvocations(buffer, null, child.getMovedCount());
                }
                buffer.append(" ");
                if (child.getValue() != 0 || child.getHitCount() != 0) {
                    buffer.append(" - ");
                } else {
                    wasSelfAppended = false;
                }
            }
        }
        return wasSelfAppended;
    }


    @Override
    protected String getSemanticLabel(CallTreeNode2 node) {
        return node instanceof NodeMetrics && ((NodeMetrics) node).getChildCount() > 0 ? "semantic" : null;
    }


    @Override
    protected int getCount(CallTreeNode2 node) {
        if (node instanceof NodeMetrics) {
            // A NodeMetrics node with, say, 3 children counts as 3; with 0 children it falls back
            // to its hit count.
            int nodeCount = ((NodeMetrics) node).getChildCount();
            if (nodeCount > 0) {
                return nodeCount;
            }
        }
        return node.getHitCount();
    }


    @Override
    protected void appendSelfFirst(StringBuilder buffer) {
        boolean isSelfPresent = true;
        if (getTree() instanceof MovedTimeNode) {
            MovedTimeNode inv = (MovedTimeNode) getTree();
            // This is the same condition under which appendDetailFor returns false, so a node
            // holding only moved time skips its self part.
            if (inv.getMovedTime() > 0 && inv.getValue() == 0 && inv.getHitCount() == 0) {
                isSelfPresent = false;
            }
        }
        if (isSelfPresent) {
            super.appendSelfFirst(buffer);
        }
    }


    @Override
    protected boolean isFoldable() {
        return true;
    }
}
