/*
 * Base tree model for object views, fixed to size display, that records whether it is size-based
 * and builds its root through the subclass hook.
 */
package com.zendeno.frontend.objecttree.view;

import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.ui.window.treeview.TreeViewBase;

public abstract class ObjectTreeModel extends TreeViewBase
{
	private boolean sizeBased;

	public ObjectTreeModel(AbstractObjectTreeView view, boolean sizeBased)
	{
		super(view);
		this.sizeBased = sizeBased;
		// createRoot runs inside this constructor, after sizeBased is set but before subclass
		// fields are assigned, so overrides can read isSizeBased but not their own fields.
		setRoot(createRoot());
	}

	protected abstract AbstractObjectNode createRoot();

	@Override
	public ColumnType getDisplayMode()
	{
		return ColumnType.SIZE;
	}

	public boolean isSizeBased()
	{
		return sizeBased;
	}
}
