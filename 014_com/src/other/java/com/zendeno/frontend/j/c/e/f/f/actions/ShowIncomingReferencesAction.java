/*
 * Toolbar action that tells the incoming-reference tree to show all incoming references for the
 * selected levels. It carries a name, a tooltip and an icon loaded once per class.
 */
package com.zendeno.frontend.j.c.e.f.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heapwalker2.IncomingTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ToolbarAction
{
	private static final Icon ICON = IconLoader.load("incoming_single_path_16.png");

	private IncomingTreeView owner;

	public ShowIncomingReferencesAction(IncomingTreeView owner)
	{
		this.owner = owner;
		putValue(NAME, "Show All Incoming References");
		putValue(SHORT_DESCRIPTION, "Show all incoming references on the selected levels");
		putValue(SMALL_ICON, ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// All work is delegated to the tree view.
		owner.expandSelectedReferences();
	}
}
