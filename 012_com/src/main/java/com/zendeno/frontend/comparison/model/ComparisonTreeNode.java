package com.zendeno.frontend.comparison.model;

import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.app.classpath.SessionConfig;
import com.zendeno.frontend.detail.CallLabelFormatter;
import com.zendeno.frontend.hotspots.HotSpotValueNode;
import com.zendeno.frontend.table.PanelInfo;

//----------------------------------------------------------------------------------------------------------------------

/**
 * This class holds the values of one or two corresponding call nodes
 * in two snapshots.
 */
public class ComparisonTreeNode implements PanelInfo {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The {@code NodeData} object of the node in the first calltree, or {@code null}. */
    private CallTreeNode.NodeData firstValue;

    /** The value of the corresponding node in the second calltree, or {@code null}. */
    private CallTreeNode.NodeData secondValue;

    /**
     * The range that describes the value row of the compared nodes.
     */
    private Range firstRange;

    /**
     * The range that describes the count row of the compared nodes.
     */
    private Range secondRange;

    /** The {@code ComparisonContext} for this node. */
    private ComparisonContext context;

    /** The text representation of this node's value. */
    private String valueText = "not initialized";

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code ComparisonTreeNode} for the given {@code NodeData} objects.
     * @param firstValue       See {@link #firstValue}.
     * @param secondValue      See {@link #secondValue}.
     * @param firstRange  See {@link #firstRange}.
     * @param context     See {@link #context}.
     * @param secondRange See {@link #secondRange}.
     */
    public ComparisonTreeNode(CallTreeNode.NodeData firstValue, CallTreeNode.NodeData secondValue,
                              Range firstRange, Range secondRange, ComparisonContext context) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.firstRange = firstRange;
        this.secondRange = secondRange;
        this.context = context;
    }

    /**
     * Creates the text representation of the given nodedata node.
     * @param node    The calltree node to get the values from.
     * @param useLine If {@code true}, append the line number of the node's method.
     * @param useSignature whether to append the method signature when the node represents a method
     * @param aggregationLevel the aggregation level to use
     * @param snapshot the context that the nodes come from
     * @return The method and possibly line number of the node's value.
     */
    public static String
    buildValueText(CallTreeNode.NodeData node, boolean useLine, boolean useSignature,
                                         AggregationSettings aggregationLevel, ComparisonContext snapshot) {
        if (node instanceof HotSpotValueNode) {
            HotSpotValueNode hotSpotValueNode = (HotSpotValueNode) node;
            // Hot spot nodes are labelled by their entry description, without context lookup.
            return hotSpotValueNode.getEntry().getDescription();
        }

        StringBuffer result     = new StringBuffer();
        MethodRef        method     = snapshot.getNodeData(node);

        // null means the method is unknown, and callers leave such nodes out of matching.
        if (method == null)
            return null;

        CallLabelFormatter.appendLabel(result, method.getDeclaringClassInfo(),
                          method, node.getLineNumber(), aggregationLevel,
                          useSignature, useLine, snapshot.getSnapshot());

        return result.toString();
    }

    //#################################################################################################################
    // Getters/Setters
    //#################################################################################################################

    /**
     * Returns the text representation of this node's value.
     *
     * @return {@link #valueText}.
     */
    public String
    getValueText() {
        return valueText;
    }

    /**
     * Returns the {@link #context} field.
     *
     * @return The value of the field.
     */
    public ComparisonContext
    getContext() {
        return context;
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Updates the cached text representation of the node value.
     * @param useLine If {@code true}, the method's line will be added to the value.
     * @param aggregationLevel the aggregation level to use
     */
    public void
    updateValueText(boolean useLine, boolean useSignature, AggregationSettings aggregationLevel) {
        // Labels use this node's own context, which is the second context for second-tree-only
        // nodes.
        valueText = buildValueText(getValue(), useLine, useSignature, aggregationLevel, context);
    }

    /**
     * Returns nodedata node represented by this entry.
     */
    public CallTreeNode.NodeData
    getValue() {
        // The first side is preferred, and the second is used only when the node is absent from
        // the first tree.
        return firstValue != null ? firstValue : secondValue;
    }

    /**
     * Returns the {@link #firstValue} field.
     *
     * @return The value of the field.
     */
    public CallTreeNode.NodeData
    getFirstValue() {
        return firstValue;
    }

    /**
     * Returns the {@link #secondValue} field.
     *
     * @return The value of the field.
     */
    public CallTreeNode.NodeData
    getSecondValue() {
        return secondValue;
    }

    /**
     * Returns the {@link #firstRange} field.
     *
     * @return The value of the field.
     */
    public Range
    getFirstRange() {
        return firstRange;
    }

    /**
     * Returns the {@link #secondRange} field.
     *
     * @return The value of the field.
     */
    public Range
    getSecondRange() {
        return secondRange;
    }

    //#################################################################################################################
    // Implementation of PanelInfo
    //#################################################################################################################

    /**
     * {@inheritDoc}
     */
    public String
    getClassName() {
        CallTreeNode.NodeData values = getValue();
        MethodRef        node   = context.getNodeData(values);

        if (node == null)
            return null;

        ClassInfo       general = node.getDeclaringClassInfo();
        return general == null ? null : general.getName();
    }

    /**
     * {@inheritDoc}
     */
    public String
    getMethodName() {
        CallTreeNode.NodeData values = getValue();
        MethodRef        node   = context.getNodeData(values);
        return node == null ? null : node.getMethodName();
    }

    /**
     * {@inheritDoc}
     */
    public String
    getMethodSignature() {
        CallTreeNode.NodeData values = getValue();
        MethodRef        node   = context.getNodeData(values);
        return node == null ? null : node.getMethodSignature();
    }

    /**
     * {@inheritDoc}
     */
    public SessionConfig
    getItemType() {
        return context.getScope();
    }
}
