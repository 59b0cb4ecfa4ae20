/*
 * Renders object-set leaf nodes in one row as "N in current object set" with the objects-in-set
 * icon.
 */
package com.zendeno.frontend.heapwalker.dominator;

import javax.swing.Icon;

public class ObjectSetNodeRenderer extends AbstractSimpleNodeRenderer
{
	public ObjectSetNodeRenderer(ReferencesView styleSet)
	{
		super(styleSet);
	}

	@Override
	protected Icon getDefaultIcon()
	{
		return DominatorNodeRenderer.objectsInSetIcon;
	}

	@Override
	protected void appendDescription(ReferenceNode node, StringBuilder sb)
	{
		appendCount(node.getReferencedCount(), sb);
		sb.append(" in current object set");
	}
}
