/*
 * Abstract base for the list toolbar actions, holding the list panel that each subclass's
 * actionPerformed forwards to; the owner is set once at construction.
 */
package com.welneria.framework.gui.listedit.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.listpanel.ListPanel;

abstract public class ListAction extends ToolbarAction
{
	private ListPanel owner;

	protected ListAction(ListPanel owner)
	{
		this.owner = owner;
	}

	protected ListPanel getOwner()
	{
		return owner;
	}
}
