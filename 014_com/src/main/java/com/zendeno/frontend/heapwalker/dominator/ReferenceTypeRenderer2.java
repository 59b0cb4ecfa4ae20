/*
 * Field-mode renderer for outgoing rows. The first part shows the holder count and its percentage
 * of the parent-based measure, with a single-outgoing icon. The second part, with the outgoing
 * arrow, shows the referenced count. The tooltip contains only the label, and the legend explains
 * both icons.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

import java.util.List;

import javax.swing.Icon;

public class ReferenceTypeRenderer2 extends AbstractCompositeNodeRenderer
{
    public ReferenceTypeRenderer2(MergedOutgoingReferences view)
    {
        super(view);
    }

    @Override
    protected long getSize(ReferenceNode node)
    {
        // The count icon uses holders, the same number as in the first text part.
        return node.getObject().getHolderCount();
    }

    @Override
    protected void appendDescription(ReferenceNode node, StringBuilder text)
    {
        appendPercentage(node.getObject().getHolderCount(), node, text);
    }

    @Override
    protected void addIcons(ReferenceNode referenceNode, List<Icon> iconList)
    {
        iconList.add(singleOutgoingIcon);
    }

    @Override
    protected void appendTooltip(ReferenceNode value, StringBuilder text)
    {
        // Unlike the class-mode outgoing renderer, no aggregate count prefix is added.
        appendLabel(value, text);
    }

    @Override
    protected void addSecondaryIcons(ReferenceNode referenceNode, List<Icon> iconList)
    {
        iconList.add(outgoingIcon);
    }

    @Override
    protected void appendLabel2(ReferenceNode referenceNode, StringBuilder text)
    {
        // The second part shows the number of referenced objects, with no percentage, for example
        // "12 instances".
        appendCount(referenceNode.getReferencedCount(), text);
    }

    @Override
    public void onSectionSelected(LegendSection legendSection)
    {
        // Base entries come first, then the outgoing description, then the reference-type entry.
        super.onSectionSelected(legendSection);
        describeOutgoing(legendSection);
        legendSection.addEntry(LegendEntry.ofIcon(singleOutgoingIcon, "Reference type", "To the right of " +
                "this icon you see the reference type by which the current node references the instances on " +
                "the right side, for example an instance field name."));
    }
}
