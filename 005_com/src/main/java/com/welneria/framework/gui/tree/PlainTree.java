/*
 * A PopupTree with a hidden root and no root handles, suited to flat lists of check nodes.
 */
package com.welneria.framework.gui.tree;

public class PlainTree extends PopupTree
{
	public PlainTree(TreeDataModel model)
	{
		super(model);
	}

	@Override
	protected boolean getSearchRenderer()
	{
		return false;
	}

	@Override
	protected boolean showsRootHandles()
	{
		return false;
	}
}
