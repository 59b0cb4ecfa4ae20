/*
 * Single-row renderer that shows only a description from the subclass, reports size 0 for every
 * node and adds its default icon to the highlight subjects.
 */
package com.zendeno.frontend.heapwalker.dominator;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractSimpleNodeRenderer extends ReferenceNodeRenderer
{
	protected abstract void appendDescription(ReferenceNode node, StringBuilder sb);

	public AbstractSimpleNodeRenderer(ReferencesView view)
	{
		super(view, 1);
	}

	@Override
	protected void buildRows(ReferenceNode node)
	{
		storeLabel(0, node, this::appendDescription, false, false);
	}

	@Override
	protected long getSize(ReferenceNode node)
	{
		return 0;
	}
	
	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> subjects)
	{
		super.highlightNodes(node, subjects);

		subjects.add(getDefaultIcon());
	}
}
