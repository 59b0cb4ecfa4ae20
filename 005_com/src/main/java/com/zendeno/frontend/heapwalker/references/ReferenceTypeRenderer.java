/*
 * Renders nodes of the merged incoming tree in five cells: object count, incoming arrow, node
 * description, reference type icon (plus the GC root icon on root-type nodes), and holder count.
 * Its legend adds the shared entries and a reference type entry, and its footer adds the root
 * legend.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.RootLegendHelper;

import java.util.List;

import javax.swing.Icon;

public class ReferenceTypeRenderer extends AbstractMergedNodeRenderer
{
    public ReferenceTypeRenderer(MergedIncomingView view)
    {
        super(view);
    }

    @Override
    protected long getValue(ReferenceNode node)
    {
        return node.getCount();
    }

    @Override
    protected void appendDetail(ReferenceNode node, StringBuilder builder)
    {
        appendObjectCount(node.getCount(), node, builder);
    }

    @Override
    protected void addDetailIcons(ReferenceNode node, List<Icon> result)
    {
        // Only the incoming arrow goes in the first icon cell; the GC root marker sits after the
        // reference type icon instead.
        result.add(incomingIcon);
    }

    @Override
    protected void appendCount(ReferenceNode node, StringBuilder builder)
    {
        // Only the description goes here; the holder count moves to the trailing cell through
        // appendHolders.
        appendNodeDescription(node, builder);
    }

    @Override
    protected void addCountIcons(ReferenceNode node, List<Icon> result)
    {
        result.add(referenceTypeIcon);
        if (node.getType().isRoot()) {
            result.add(gcRootIcon);
        }
    }

    @Override
    protected void appendTrailingText(ReferenceNode node, StringBuilder builder)
    {
        // Because this fills the description column, collectIcons in the base class scans this
        // holder text for root terms on root-type nodes.
        appendHolders(node.getReferenceInfo().getHolderCount(), builder);
    }

    @Override
    public void addLegend(LegendSection legendBuilder)
    {
        super.addLegend(legendBuilder);
        addCommonLegend(legendBuilder);

        // Explains the icon placed to the right of the description cell.
        legendBuilder.addEntry(LegendEntry.ofIcon(referenceTypeIcon,
                                                   HeapWalkerMessages.getString("legend.reference.type"),
                                                   HeapWalkerMessages.getHtml("legend.reference.type.incoming",
                                                           "To the left of this icon you see the "
                                                           + "reference type by which the current "
                                                           + "node references the instances in the parent "
                                                           + "node, for example an instance field name.")));
    }

    @Override
    public void addFooter(LegendSection legendBuilder)
    {
        super.addFooter(legendBuilder);
        RootLegendHelper.addRootLegend(legendBuilder, true);
    }
}
