/*
 * Bound to the table's start-editing key: it expands the selected row if needed, then sends focus
 * to the editor that the expansion stored on the table.
 */
package com.welneria.framework.gui.listedit.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class StartEditingAction extends AbstractAction
{
	final ListTable table;

	StartEditingAction(ListTable table)
	{
		this.table = table;
	}

	public void actionPerformed(ActionEvent event)
	{
		int row = table.getSelectedRow();
		if (!table.isExpanded(row))
		{
			table.expandRow(row);
		}
		table.editor.requestFocus();
	}
}
