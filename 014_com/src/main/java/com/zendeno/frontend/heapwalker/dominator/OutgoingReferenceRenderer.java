/*
 * Class-mode renderer for outgoing rows. The row shows the group's holder count and its percentage
 * of the base from measureNode, with an outgoing arrow. The tooltip shows the aggregated
 * referenced count, followed by the label. When the legend section is selected, the base entries
 * come first and then the outgoing description.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.treelegend.LegendSection;

import java.util.List;

import javax.swing.Icon;

public class OutgoingReferenceRenderer extends AbstractDominatorNodeRenderer
{
    public OutgoingReferenceRenderer(MergedOutgoingReferences view)
    {
        super(view);
    }

    @Override
    protected void appendDescription(ReferenceNode referenceNode, StringBuilder text)
    {
        // The percentage is the holder count divided by the parent-based measure from the view;
        // for example, 30 holders against 120 gives " 25% - 30 instances".
        appendPercentage(referenceNode.getObject().getHolderCount(), referenceNode, text);
    }

    @Override
    protected void addIcons(ReferenceNode referenceNode, List<Icon> iconList)
    {
        iconList.add(outgoingIcon);
    }

    @Override
    protected void appendTooltip(ReferenceNode value, StringBuilder text)
    {
        // For an aggregated node with 3 referenced objects this produces "3 instances of" and then
        // the label after a space; for other nodes only the label appears.
        appendAggregateCount(value.getReferencedCount(), value, text);
        appendLabel(value, text);
    }

    @Override
    protected long getSize(ReferenceNode node)
    {
        // The count icon shows holder counts, which matches the number used in the row text.
        return node.getObject().getHolderCount();
    }

    @Override
    public void onSectionSelected(LegendSection legendSection)
    {
        super.onSectionSelected(legendSection);
        // Appended after the base entries, so the outgoing description follows the class-recursive
        // entry in class mode.
        describeOutgoing(legendSection);
    }
}
