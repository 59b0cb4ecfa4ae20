/*
 * Selection listener that tells its GroupList a row was selected.
 */
package com.zendeno.frontend.heap.views.groups;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class GroupSelectionListener implements ListSelectionListener
{
	final GroupList owner;
	
	GroupSelectionListener(GroupList owner)
	{
		this.owner = owner;
	}
	
	public void valueChanged(ListSelectionEvent event)
	{
		int index = event.getFirstIndex();
		// getFirstIndex is the first changed index, not the selected row; onRowSelected reads the
		// selected row itself.
		if (index > -1)
		{
			this.owner.onRowSelected();
		}
	}
	
}
