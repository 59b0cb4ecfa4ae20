/*
 * Installed by ListTable for its previous-column-cell key, so that key moves keyboard focus to the
 * previous component instead of to another cell.
 */
package com.welneria.framework.gui.listedit.panels;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FocusPreviousAction extends AbstractAction
{
	final ListTable table;

	FocusPreviousAction(ListTable table)
	{
		this.table = table;
	}

	public void actionPerformed(ActionEvent event)
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
	}
}
