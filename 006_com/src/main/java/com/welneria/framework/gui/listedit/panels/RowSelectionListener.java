/*
 * Handles selection changes by refreshing the row below the new selection and expanding the
 * selected row; a cleared selection (-1) is ignored.
 */
package com.welneria.framework.gui.listedit.panels;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionListener implements ListSelectionListener
{
	final ListTable table;

	RowSelectionListener(ListTable table)
	{
		this.table = table;
	}

	public void valueChanged(ListSelectionEvent event)
	{
		int row = table.getSelectedRow();
		if (row != -1)
		{
			table.model.refreshNextRow(row);
			table.expandRow(row);
		}
	}
}
