/*
 * Popup menu for a GroupList. Only when the list's current data set named a source does it add the
 * list's select action, followed by a separator, both at high priority.
 */
package com.zendeno.frontend.heap.views.groups;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.TableMonitorPanel;

public class GroupListView extends BaseTableView
{
	
	public GroupListView(GroupList owner)
	{
		super(owner);
		this.initialize();
	}
	
	protected GroupList getOwner()
	{
		// Casts the base class's owner to GroupList; checkInitialized below is overridden to
		// return this same owner.
		return (GroupList) super.checkInitialized();
	}
	
	protected void populate(MenuBuilder menu)
	{
		super.populate(menu);
		if (this.getOwner().hasSelectedName())
		{
			menu.addAction(this.getOwner().getSelectAction(), MenuBuilder.PRIORITY_HIGH);
			menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
		}
	}
	
	protected TableMonitorPanel checkInitialized()
	{
		return this.getOwner();
	}
}
