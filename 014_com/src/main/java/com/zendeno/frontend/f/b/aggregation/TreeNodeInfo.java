/*
 * One row of a call tree comparison. It holds the node from each snapshot, two deltas and the
 * ViewContext used to look up method info; DiffView always supplies at least one of the two nodes.
 * The row name stays "not initialized" until updateLabel renders it. Class name, method name and
 * signature for table and hot-spot display are looked up on demand from whichever node is present,
 * preferring the first.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.calltree.ProbeNode;
import com.zendeno.frontend.table.TableItemInfo;
import com.zendeno.frontend.treeview.hotspot.HotSpotItem;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.settings.SessionConfig;

public class TreeNodeInfo implements TableItemInfo, HotSpotItem {

    private CallTreeNode primaryNode;
    private CallTreeNode fallbackNode;
    private ValueDelta primaryDelta;
    private ValueDelta fallbackDelta;
    private String label = "not initialized";
    private ViewContext context;

    /**
     * Probe nodes are named after their probe and need no context. Other nodes are rendered as a
     * stack frame from the method info found by node id, or yield null when none is found.
     */
    public static String buildLabel(CallTreeNode node, boolean strip, boolean colorized, AggregationLevel level, ViewContext context) {
        if (node instanceof ProbeNode) {
            return ((ProbeNode)node).getProbe().getName();
        } else {
            StringBuilder builder = new StringBuilder();
            MethodInfo2 info = context.lookupNodeInfo(node);
            if (info == null) return null;
            StackFrameRenderer.renderFrame(
                builder, info.getClassData(), info, node.getLineNumber(), level, colorized, strip, context);
            return builder.toString();
        }
    }

    /**
     * DiffView passes the value delta as primaryDelta and the sample-count delta as fallbackDelta.
     */
    public TreeNodeInfo(CallTreeNode primaryNode, CallTreeNode fallbackNode, ValueDelta primaryDelta, ValueDelta fallbackDelta, ViewContext context) {
        this.primaryNode = primaryNode;
        this.fallbackNode = fallbackNode;
        this.primaryDelta = primaryDelta;
        this.fallbackDelta = fallbackDelta;
        this.context = context;

    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Returns the fourth constructor argument, which DiffView fills with the sample-count delta
     * rather than the value delta.
     */
    @Override
    public ValueDelta getDifference() {
        return fallbackDelta;
    }

    /**
     * Returns the first delta, which DiffView fills with the value delta.
     */
    @Override
    public ValueDelta getBase() {
        return primaryDelta;
    }

    public ViewContext getContext() {
        return context;
    }

    /**
     * getName is only meaningful after this runs. The two flags go into buildLabel's strip and
     * colorized slots in that order.
     */
    public void updateLabel(boolean applyStripping, boolean shortenJPEx, AggregationLevel level) {
        label = buildLabel(getNode(), applyStripping, shortenJPEx, level, context);
    }

    public CallTreeNode getNode() {
        return primaryNode != null ? primaryNode : fallbackNode;
    }

    public CallTreeNode getPrimaryNode() {
        return primaryNode;
    }

    public CallTreeNode getFallbackNode() {
        return fallbackNode;
    }

    public ValueDelta getPrimaryDelta() {
        return primaryDelta;
    }

    public ValueDelta getFallbackDelta() {
        return fallbackDelta;
    }

    /**
     * Returns null when no method info or class data is found for the node.
     */
    @Override
    public String getLabel() {
        MethodInfo2 info = context.lookupNodeInfo(getNode());
        if (info == null) return null;
        ClassData classData = info.getClassData();
        if (classData == null) return null;
        return classData.getClassName();
    }

    @Override
    public String getDescription2() {
        MethodInfo2 info = context.lookupNodeInfo(getNode());
        if (info == null) return null;
        return info.getMethodName();
    }

    @Override
    public String getTooltip() {
        MethodInfo2 info = context.lookupNodeInfo(getNode());
        if (info == null) return null;
        return info.getMethodSignature();
    }

    @Override
    public SessionConfig getValue() {
        return context.getSettings();
    }

}
