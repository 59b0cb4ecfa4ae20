/*
 * Draws merged outgoing-reference nodes when the view aggregates by fields. The detail part holds
 * the holder count and its percentage, marked with the single-reference icon. The count part holds
 * the object or class name, marked with the default outgoing icon. The summary holds the
 * referenced count. The size bar uses the holder count, and the legend adds entries for both
 * icons.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.List;

import javax.swing.Icon;

import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

/**
 * Renderer for outgoing references when aggregating by fields.
 */
public class SingleOutgoingRenderer extends AbstractMergedNodeRenderer {

    public SingleOutgoingRenderer(MergedOutgoingView view) {
        super(view);
    }

    @Override
    protected long getBaseCount(ReferenceNode node) {
        return node.getEntry().getHolderCount();
    }

    @Override
    protected void appendDetail(ReferenceNode node, StringBuilder outputBuffer) {
        // The base comes from MergedOutgoingView.sizeOf, so all siblings under one parent share
        // the same percentage base.
        appendPercentage(node.getEntry().getHolderCount(), node, outputBuffer);
    }

    @Override
    protected void addDetailIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(OUTGOING_SINGLE_ICON);
    }

    @Override
    protected void appendCountLabel(ReferenceNode node, StringBuilder outputBuffer) {
        appendModeLabel(node, outputBuffer);
    }

    @Override
    protected void addCountIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(OUTGOING_DEFAULT_ICON);
    }

    @Override
    protected void appendSummary(ReferenceNode node, StringBuilder outputBuffer) {
        // Unlike the detail, this part has no percentage; it shows only the number of referenced
        // objects with the instances label.
        appendCount(node.getReferencedCount(), outputBuffer);
    }

    @Override
    public void addLegend(LegendSection builder) {
        super.addLegend(builder);
        addOutgoingLegend(builder);
        builder.addEntry(LegendEntry.ofIcon(OUTGOING_SINGLE_ICON,
                HeapWalkerMessages.getString("legend.reference.type"), HeapWalkerMessages.getHtml("legend.reference.type.outgoing",
                "To the right of this icon you see the reference type by which the current node references the instances on the right side, for example an instance field name.")));
    }
}
