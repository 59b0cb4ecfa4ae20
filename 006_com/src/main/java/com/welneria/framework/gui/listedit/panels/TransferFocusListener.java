/*
 * Focus listener on the editor panel that passes focus straight on to the next component, so focus
 * lands on a child or a following component instead of staying on the panel.
 */
package com.welneria.framework.gui.listedit.panels;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class TransferFocusListener extends FocusAdapter
{
	final ListItemPanel editor;

	TransferFocusListener(ListItemPanel listItemPanel)
	{
		this.editor = listItemPanel;
	}

	public void focusGained(FocusEvent event)
	{
		editor.transferFocus();
	}
}
