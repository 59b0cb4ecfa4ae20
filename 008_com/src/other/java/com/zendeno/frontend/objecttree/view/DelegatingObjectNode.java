/*
 * Routes a reference menu's behavior to an object tree view: references come from the view's node
 * list and state changes repaint its nodes. Both the default selection and the auto-update flag
 * read or write the snapshot's show-object-IDs setting.
 */
package com.zendeno.frontend.objecttree.view;

import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ReferenceMenu;

import java.util.List;

public abstract class DelegatingObjectNode extends ReferenceMenu
{
	private AbstractObjectTreeView delegate;

	public DelegatingObjectNode(AbstractObjectTreeView itv)
	{
		super(itv.getOwner(), itv);
		delegate = itv;
	}

	protected AbstractObjectTreeView getDelegate()
	{
		return delegate;
	}

	@Override
	public List<ObjectNodeFactory> collectReferences()
	{
		return delegate.getNodeList();
	}

	@Override
	protected void updateState()
	{
		delegate.repaintNodes();
	}

	@Override
	protected boolean isDefaultSelected()
	{
		return delegate.getSnapshot().isShowObjectIds();
	}

	@Override
	public void setAutoUpdate(boolean b)
	{
		delegate.getSnapshot().setShowObjectIds(b);
	}
}
