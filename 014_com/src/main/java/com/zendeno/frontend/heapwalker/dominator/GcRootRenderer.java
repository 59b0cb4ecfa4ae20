/*
 * Renders nodes with incoming references in three rows: the referenced count, a fixed incoming
 * icon plus a root icon for root-kind nodes, and the retained size with the node label. Its legend
 * explains incoming references and GC roots, and its help adds the GC root options from
 * GcRootHelper.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.pathtogc.GcRootHelper;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

import java.util.List;

import javax.swing.Icon;

public class GcRootRenderer extends AbstractDominatorNodeRenderer
{
	public GcRootRenderer(ReferencesView styleSet)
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
		// Unlike DominatorNodeRenderer, this arrow icon does not depend on a direction setting.
		icons.add(incomingIcon);
		if (node.getKind().isRootType())
		{
			icons.add(rootIcon);
		}
	}

	@Override
	protected void appendTooltip(ReferenceNode node, StringBuilder sb)
	{
		// This row is also the detail label, and the base class reads its text for root-type
		// highlighting.
		appendTotal(node.getObject().getRetainedSize(), node, sb);
		appendLabel(node, sb);
	}

	@Override
	public void addLegendEntries(LegendSection section)
	{
		super.addLegendEntries(section);
		
		describeIncoming(section);
		section.addEntry(LegendEntry.ofIcon(rootIcon, "GC root", 
				"An element that the garbage collector uses as a root for its mark and sweep technique."
				+ "<p>Starting from the GC roots, the garbage collector follows references to check "
				+ "which objects are strongly referenced by those roots. All other objects are eligible for garbage collection."
				+ "<p>You can use the \"Use reference holders\" selection action to select the objects "
				+ "that are associated with this root.</p>"));
	}
	
	@Override
	public void addHelpEntries(LegendSection section)
	{
		super.addHelpEntries(section);
		
		GcRootHelper.addRootOptions(section, true);
	}
}
