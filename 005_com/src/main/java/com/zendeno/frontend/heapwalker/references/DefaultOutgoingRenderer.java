/*
 * Draws a merged outgoing-reference node when the view aggregates by classes. appendLabel writes
 * the holder count with its percentage, and the outgoing default icon follows it.
 * appendDescription writes the aggregate instance count and the class or object name. The size bar
 * shows the same holder count.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.treelegend.LegendSection;

import java.util.List;

import javax.swing.Icon;

/**
 * Renderer for outgoing references when aggregating by classes.
 */
public class DefaultOutgoingRenderer extends DetailedTreeView {

    public DefaultOutgoingRenderer(MergedOutgoingView view) {
        super(view);
    }

    @Override
    protected void appendLabel(ReferenceNode node, StringBuilder outputBuffer) {
        // The percentage base is MergedOutgoingView.sizeOf. For example, 30 holders under a parent
        // with 120 referenced objects gives " 25% - 30".
        appendPercentage(node.getEntry().getHolderCount(), node, outputBuffer);
    }

    @Override
    protected void collectIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(OUTGOING_DEFAULT_ICON);
    }

    @Override
    protected void appendDescription(ReferenceNode node, StringBuilder outputBuffer) {
        appendAggregateCount(node.getReferencedCount(), node, outputBuffer);
        appendModeLabel(node, outputBuffer);
    }

    @Override
    protected long getBaseCount(ReferenceNode node) {
        return node.getEntry().getHolderCount();
    }

    @Override
    public void addLegend(LegendSection builder) {
        super.addLegend(builder);
        addOutgoingLegend(builder);
    }
}
