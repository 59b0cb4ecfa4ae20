/*
 * Action listener that ListItemPanel binds to Escape; it moves keyboard focus from the editor back
 * to the owning list's table.
 */
package com.welneria.framework.gui.listedit.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditorFocusListener implements ActionListener
{
	final ListItemPanel editor;

	EditorFocusListener(ListItemPanel listItemPanel)
	{
		this.editor = listItemPanel;
	}

	public void actionPerformed(ActionEvent event)
	{
		editor.list.getTable().requestFocus();
	}
}
