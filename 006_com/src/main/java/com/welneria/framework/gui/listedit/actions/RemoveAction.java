/*
 * Toolbar action bound to the Delete key that asks the owning list panel to remove the selection.
 * It keeps no state beyond its owner.
 */
package com.welneria.framework.gui.listedit.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listpanel.ListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RemoveAction extends ListAction
{
	/**
	 * A modifier mask of 0 means plain Delete, with no Shift, Ctrl or Alt held.
	 */
	public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	public RemoveAction(ListPanel owner)
	{
		super(owner);
		putValue(Action.NAME, "Remove");
		putValue(Action.SHORT_DESCRIPTION, "Remove selection");
		putValue(Action.SMALL_ICON, IconLoader.removeIcon);
		putValue(Action.ACCELERATOR_KEY, acceleratorKey);
		putValue("componentName", "remove");
	}

	public void actionPerformed(ActionEvent event)
	{
		getOwner().performRemoveAction();
	}
}
