/*
 * Toolbar action that asks its owning list panel to add an item. The constructor fills the
 * standard Swing action keys, and triggering the action forwards straight to the owner's add
 * handler.
 */
package com.welneria.framework.gui.listedit.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.listpanel.ListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class AddAction extends ListAction
{
	public static final KeyStroke acceleratorKey = KeyBindings.ADD_KEY;

	public AddAction(ListPanel owner, String itemName)
	{
		super(owner);
		// The display name is built from the item name passed in, so "Task" gives "Add Task".
		putValue(Action.NAME, "Add " + itemName);
		putValue(Action.SHORT_DESCRIPTION, owner.getAddLabel());
		putValue(Action.SMALL_ICON, IconLoader.addIcon);
		putValue(Action.ACCELERATOR_KEY, acceleratorKey);
		putValue("componentName", "add");
	}

	public void actionPerformed(ActionEvent event)
	{
		getOwner().performAddAction();
	}
}
