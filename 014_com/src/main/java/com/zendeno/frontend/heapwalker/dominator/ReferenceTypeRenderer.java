/*
 * Renders incoming references in five rows: the referenced count, an incoming arrow, the node
 * label, a strip with the cumulated incoming icon plus a root icon for root-kind nodes, and the
 * retained size as the trailing label. Its legend explains incoming references and the reference
 * type icon. Its help adds GcRootHelper's root options.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.pathtogc.GcRootHelper;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

import java.util.List;

import javax.swing.Icon;

public class ReferenceTypeRenderer extends AbstractCompositeNodeRenderer
{
	public ReferenceTypeRenderer(MergedIncomingReferences styleSet)
	{
		super(styleSet);
	}

	@Override
	protected long getSize(ReferenceNode node)
	{
		return node.getReferencedCount();
	}

	@Override
	protected void appendDescription(ReferenceNode node, StringBuilder sb)
	{
		appendValue(node.getReferencedCount(), node, sb);
	}

	@Override
	protected void addIcons(ReferenceNode node, List<Icon> icons)
	{
		icons.add(incomingIcon);
	}

	@Override
	protected void appendTooltip(ReferenceNode node, StringBuilder sb)
	{
		// The text row shows only the label; the retained size goes to the trailing row.
		appendLabel(node, sb);
	}

	@Override
	protected void addSecondaryIcons(ReferenceNode node, List<Icon> icons)
	{
		icons.add(cumulatedIncomingIcon);
		if (node.getKind().isRootType())
		{
			icons.add(rootIcon);
		}
	}

	@Override
	protected void appendLabel2(ReferenceNode node, StringBuilder sb)
	{
		// This count fills ROW_LABEL, which the base highlightNodes passes to
		// GcRootHelper.collectRootTypes for root-kind nodes.
		appendCount(node.getObject().getRetainedSize(), sb);
	}

	@Override
	public void addLegendEntries(LegendSection section)
	{
		super.addLegendEntries(section);
		
		describeIncoming(section);
		section.addEntry(LegendEntry.ofIcon(cumulatedIncomingIcon, "Reference type",
				"To the left of this icon you see the reference type by which the current node references "
						+ "the instances in the parent node, for example an instance field name."));
	}

	@Override
	public void addHelpEntries(LegendSection section)
	{
		super.addHelpEntries(section);
		
		GcRootHelper.addRootOptions(section, true);
	}
}
