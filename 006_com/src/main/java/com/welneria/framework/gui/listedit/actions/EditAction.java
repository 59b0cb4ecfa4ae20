/*
 * Toolbar action bound to Alt+E that forwards to the owning panel's performReset. The caller
 * supplies both the displayed name and the item type used in the tooltip.
 */
package com.welneria.framework.gui.listedit.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listpanel.ListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class EditAction extends ListAction
{
	public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_DOWN_MASK);

	public EditAction(ListPanel owner, String name, String itemType)
	{
		super(owner);
		putValue(Action.NAME, name);
		// With name "Edit" and itemType "row", the tooltip reads "Edit the selected row".
		putValue(Action.SHORT_DESCRIPTION, name + " the selected " + itemType);
		putValue(Action.SMALL_ICON, IconLoader.editIcon16);
		putValue(Action.ACCELERATOR_KEY, acceleratorKey);
		putValue("componentName", "edit");
	}

	public void actionPerformed(ActionEvent event)
	{
		getOwner().performReset();
	}
}
