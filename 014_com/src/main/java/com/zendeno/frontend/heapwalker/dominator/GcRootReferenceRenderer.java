/*
 * Renders the top-level nodes of the roots-to-objects tree in five rows: the referenced count, the
 * direction icon, the retained size with the node label, the GC root references icon and the fixed
 * text "GC root".
 */
package com.zendeno.frontend.heapwalker.dominator;

import java.util.List;

import javax.swing.Icon;

public class GcRootReferenceRenderer extends AbstractCompositeNodeRenderer
{
	public GcRootReferenceRenderer(MergedDominatorView styleSet)
	{
		super(styleSet);
	}
	
	protected MergedDominatorView getNameStyleSet()
	{
		return(MergedDominatorView) super.getView();
	}
	
	@Override
	protected long getSize(ReferenceNode node)
	{
		return node.getReferencedCount();
	}

	@Override
	protected void addIcons(ReferenceNode node, List<Icon> icons)
	{
		// Uses the selected direction's icon, as DominatorNodeRenderer does.
		icons.add(getNameStyleSet().getDirection2().getIcon());
	}

	@Override
	protected void appendDescription(ReferenceNode node, StringBuilder sb)
	{
		appendValue(node.getReferencedCount(), node, sb);
	}

	@Override
	protected void appendTooltip(ReferenceNode node, StringBuilder sb)
	{
		appendTotal(node.getObject().getRetainedSize(), node, sb);
		appendLabel(node, sb);
	}

	@Override
	protected void addSecondaryIcons(ReferenceNode node, List<Icon> icons)
	{
		icons.add(DominatorNodeRenderer.rootReferencesIcon);
	}
	
	@Override
	protected void appendLabel2(ReferenceNode node, StringBuilder sb)
	{
		// For root-kind nodes, the base highlightNodes passes this text to
		// GcRootHelper.collectRootTypes.
		sb.append("GC root");
	}

	@Override
	protected ReferencesView getView()
	{
		return getNameStyleSet();
	}
}
