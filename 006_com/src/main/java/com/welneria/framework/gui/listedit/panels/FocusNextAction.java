/*
 * Installed by ListTable for its next-column-cell key, so that key moves keyboard focus to the
 * next component instead of to another cell.
 */
package com.welneria.framework.gui.listedit.panels;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FocusNextAction extends AbstractAction
{
	final ListTable table;

	FocusNextAction(ListTable table)
	{
		this.table = table;
	}

	public void actionPerformed(ActionEvent event)
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
	}
}
