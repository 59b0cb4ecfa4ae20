/*
 * Tree node for the time-based call tree. It decides whether a node falls below the percentage
 * threshold. It builds node text from inherent time, moved time and call counts, following the
 * call tree settings. A node that holds only moved time gets no call count and no trailing
 * separator.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.config.option.UnitScale;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.values.ValueKind;

public class TreeNode2 extends com.zendeno.frontend.threadtree.TimeTreeNode {
    /**
     * Prefix for inherent-time text. TreeNodeAction also registers it as a legend key and legend
     * text entry.
     */
    public static final String INHERITED_PREFIX = "inh.";

    public TreeNode2(CallTreeNode callTreeNode, com.zendeno.frontend.views.analysis.treebase.CallTreeModel callTree) {
        super(callTreeNode, callTree);
    }


    @Override
    public boolean isBelowThreshold() {
        CallTreeSettings method = resolveMethod();
        // The test applies only when the percentage threshold is on, the root time is non-zero
        // (which avoids dividing by zero) and the node has no dummy child. Otherwise the node
        // never counts as below threshold. Example: base 100, inherent 30 and root 200 give 15, so
        // the node is hidden when the threshold is above 15.
        if (method.isUsePercentageThreshold() && getRootTime() != 0L && !getTreeNode().hasDummyChild()) {
            return getPercentageBase() * getInherentTime() / getRootTime() < method.getPercentageThreshold();
        }
        return false;
    }


    @Override
    public String getCallSite() {
        return "";
    }

    @Override
    public boolean isTimeBased() {
        return true;
    }


    @Override
    protected void appendTimeSummary(StringBuilder stringBuilder) {
        // The parent summary is appended only when shouldAppendTimeSummary allows it. The inherent
        // part is checked separately and is skipped in tree-map and compact mode.
        if (shouldAppendTimeSummary(stringBuilder)) {
            super.appendTimeSummary(stringBuilder);
        }

        CallTreeSettings callTreeSet = resolveMethod();
        if (callTreeSet.isShowInherentTime() && !getTreeModel().isTreeMap() && !isCompactMode()) {
            stringBuilder.append("- inh. ");
            appendTimeValue(callTreeSet, getInherentTime(), stringBuilder);
        }
    }


    @Override
    protected boolean appendMovedTime(StringBuilder stringBuilder, CallNode callNode) {
        boolean ret = true;
        // Moved time is written only when it is positive and time display is on. Otherwise the
        // builder is untouched and the method returns true.
        if (callNode.getMovedTime() > 0L) {
            CallTreeSettings callTreeSet = resolveMethod();
            if (callTreeSet.isShowTime()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("- ");
                }
                stringBuilder.append("moved ");

                if (isCompactMode()) {
                    ValueFormatter.appendValue(stringBuilder, callNode.getMovedTime(), ValueKind.TIME, (UnitScale) callTreeSet.getUnitScale());
                    stringBuilder.append(' ');
                } else {
                    ValueFormatter.appendTimeAndCount(callNode.getMovedTime(), callNode.getMovedCount(), stringBuilder, callTreeSet);
                }

                if (resolveMethod().isShowInvocationCount() && !propagateExpansion()) {
                    appendValue(stringBuilder, callNode.getMovedCount());
                }
                stringBuilder.append(" ");

                // A node with no value and no samples holds only moved time. It gets no " - "
                // separator, and the method returns false.
                if (callNode.getValue() == 0 && callNode.getSampleCount() == 0) {
                    ret = false;
                } else {
                    stringBuilder.append(" - ");
                }
            }
        }
        return ret;
    }


    @Override
    protected void appendCallCount(StringBuilder stringBuilder) {
        // don't show call counts for nodes that only contain moved time and have no value of their own
        boolean callCount = true;
        if (getTreeNode() instanceof CallNode) {
            CallNode callNode = (CallNode) getTreeNode();
            if (callNode.getMovedTime() > 0L && callNode.getValue() == 0L && callNode.getSampleCount() == 0) {
                callCount = false;
            }
        }

        if (callCount) {
            super.appendCallCount(stringBuilder);
        }
    }

    @Override
    protected boolean isInvocationTree() {
        return true;
    }

}
