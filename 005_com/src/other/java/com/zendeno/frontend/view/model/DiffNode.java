/*
 * One row of a call tree comparison: a left node and a right node, either of which may be null,
 * the value and hit-count deltas between them, and the NodeContext used to resolve method
 * descriptors. getNode prefers the left node. Each descriptor-based accessor works on that node
 * through the context's getStackFrame and returns null when no descriptor is found. The status
 * label is set only by refresh.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.calltree.legend.ProbeNode;
import com.zendeno.settings.SessionConfig2;

public class DiffNode implements ColumnDataSource, DiffView {
    private CallTreeNode2 firstNode;
    private CallTreeNode2 secondNode;
    private Delta firstEntry;
    private Delta secondEntry;
    private NodeContext context;

    /**
     * Probe nodes are labeled by their probe name alone; other nodes get text built by
     * NodeTextBuilder from class, method, line number and aggregation level. Returns null when the
     * context has no descriptor for the node, which makes ComparisonBase skip that child.
     */
    public static String buildLabel(CallTreeNode2 node,
                                    boolean callTwice,
                                    boolean showComplicated,
                                    AggregationLevel aggregationLevel,
                                    NodeContext context) {
        // First try to obtain a label from the given node. This only works if it's a probe node.
        if (node instanceof ProbeNode) {
            return ((ProbeNode)node).getProbe().getName();
        }

        // Otherwise, perform the usual call tree node lookup logic.
        final StringBuilder builder = new StringBuilder();
        final MethodDescriptor2 desc = context.getStackFrame(node);

        if (desc == null) {
            return null;
        }

        NodeTextBuilder.appendNodeTextAndCollect(builder,
                                                 desc.getClassInfo(),
                                                 desc,
                                                 node.getLineNumber(),
                                                 aggregationLevel,
                                                 showComplicated,
                                                 callTwice,
                                                 context
                                                 );

        return builder.toString();
    }

    /**
     * Stays "not initialized" until refresh runs; after refresh it holds the built label, which
     * can be null.
     */
    private String status = "not initialized";

    public DiffNode(CallTreeNode2 firstNode,
                    CallTreeNode2 secondNode,
                    Delta firstEntry,
                    Delta secondEntry,
                    NodeContext context) {

        this.firstNode = firstNode;
        this.secondNode = secondNode;
        this.firstEntry = firstEntry;
        this.secondEntry = secondEntry;
        this.context = context;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public Delta getSecondEntry() {
        return secondEntry;
    }

    @Override
    public Delta getFirstEntry() {
        return firstEntry;
    }

    public NodeContext getContext() {
        return context;
    }

    public void refresh(boolean callTwice,
                        boolean showComplicated,
                        AggregationLevel aggregationLevel) {

        this.status = buildLabel(getNode(), callTwice, showComplicated, aggregationLevel, context);
    }

    /**
     * Pairs and left-only rows use the left node, right-only rows the right node; the context is
     * the one chosen when the row was built.
     */
    public CallTreeNode2 getNode() {
        return firstNode != null ? firstNode : this.secondNode;
    }

    public CallTreeNode2 getFirstNode() {
        return firstNode;
    }

    public CallTreeNode2 getSecondNode() {
        return secondNode;
    }

    /**
     * These return the same deltas as getFirstEntry and getSecondEntry, under left and right
     * names.
     */
    public Delta getLeftEntry() {
        return firstEntry;
    }

    public Delta getRightEntry() {
        return secondEntry;
    }

    /**
     * Class name of the node's method, or null when either the descriptor or its class info is
     * missing.
     */
    @Override
    public String getKey() {
        final MethodDescriptor2 desc = context.getStackFrame(getNode());

        if (desc == null) {
            return null;
        }

        final ClassInfo classDesc = desc.getClassInfo();

        if (classDesc == null) {
            return null;
        }

        return classDesc.getClassName();
    }

    @Override
    public String getDisplayName() {
        final MethodDescriptor2 desc = context.getStackFrame(getNode());

        if (desc == null) {
            return null;
        }

        return desc.getMethodName();
    }

    @Override
    public String getTooltip() {
        final MethodDescriptor2 desc = context.getStackFrame(getNode());

        if (desc == null) {
            return null;
        }

        return desc.getMethodSignature();
    }

    @Override
    public SessionConfig2 getDataType() {
        // Returns the session config held by this row's context.
        return context.getSnapshotView();
    }
}
