/*
 * Renders the class-recursive node with the recursive-reference icon, stating the total and how
 * many came from class recursion.
 */
package com.zendeno.frontend.heapwalker.dominator;

import javax.swing.Icon;

public class ClassRecursiveNodeRenderer extends AbstractSimpleNodeRenderer
{
	public ClassRecursiveNodeRenderer(ReferencesView view)
	{
		super(view);
	}

	@Override
	protected Icon getDefaultIcon()
	{
		return recursiveReferenceIcon;
	}

	@Override
	protected void appendDescription(ReferenceNode node, StringBuilder sb)
	{
		long total = getView().getNodeCount(node);

		appendAmount(total, "total", getView().createRenderer(), sb);
		sb.append(" - ");
		
		ReferenceNode parent = (ReferenceNode) node.getParent();
		// New objects are this node's count minus its parent's, e.g. 120 total under a parent of
		// 100 gives 20 new; the parent must be a ReferenceNode.
		long addedCount = total - getView().getNodeCount(parent);
		appendAmount(addedCount, "new", sb);
		sb.append(" were added due to class-recursive references");
	}
}
