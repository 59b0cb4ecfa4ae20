/*
 * Key listener that opens the selected group row on Enter. It consumes the event so the table's
 * own Enter handling does not also run.
 */
package com.zendeno.frontend.heap.views.groups;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class GroupEnterKeyListener extends KeyAdapter
{
	final GroupList owner;
	
	GroupEnterKeyListener(GroupList owner)
	{
		super();
		this.owner = owner;
	}
	
	public void keyPressed(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.VK_ENTER)
		{
			this.owner.openSelected();
			event.consume();
		}
	}
	
}
