/*
 * Mouse listener that opens the selected group row of its GroupList on a double click; it ignores
 * single clicks.
 */
package com.zendeno.frontend.heap.views.groups;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GroupDoubleClickListener extends MouseAdapter
{
	final GroupList owner;
	
	GroupDoubleClickListener(GroupList owner)
	{
		super();
		this.owner = owner;
	}
	
	public void mouseClicked(MouseEvent event)
	{
		if (event.getClickCount() == 2)
		{
			this.owner.openSelected();
		}
	}
	
}
