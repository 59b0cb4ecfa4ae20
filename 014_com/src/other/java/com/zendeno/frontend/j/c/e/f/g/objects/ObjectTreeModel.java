/*
 * Abstract call-tree model for object views. It always reports the size display mode and
 * normalized values. It also records whether sizes were requested, and builds its root through the
 * subclass at construction time.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.ui.common.values.ValueKind;

public abstract class ObjectTreeModel extends CallTreeModel
{
	/**
	 * Fixed at construction and read through isWithSize.
	 */
	private boolean withSize;

	public ObjectTreeModel(AbstractTreeView owner, boolean withSize)
	{
		super(owner);
		this.withSize = withSize;
		// createRoot runs inside this constructor, before any subclass field initializers have
		// run. Subclass implementations must therefore not depend on their own fields.
		setRoot(createRoot());
	}

	protected abstract BaseTreeNode createRoot();

	@Override
	public ValueKind getDisplayMode()
	{
		return ValueKind.SIZE;
	}

	public boolean isWithSize()
	{
		return withSize;
	}

	@Override
	public boolean isNormalized()
	{
		return true;
	}
}
