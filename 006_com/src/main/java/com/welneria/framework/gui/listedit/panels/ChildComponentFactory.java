/*
 * Builds and tears down the panel shown beneath an expanded row of a ListTable. Creation asks the
 * table's owning list panel for an item panel and stores it in the table's editor field, which
 * other table code reads. Destruction works on that same stored editor rather than on the
 * component argument.
 */
package com.welneria.framework.gui.listedit.panels;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;

import java.awt.Component;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

class ChildComponentFactory implements HierarchicalTableComponentFactory
{
	final ListTable table;

	ChildComponentFactory(ListTable table)
	{
		this.table = table;
	}

	public Component createChildComponent(HierarchicalTable parentTable, Object value, int rowIndex)
	{
		Object item;
		item = value;
		// A null panel from the owner is stored and returned without binding an item.
		table.editor = table.owner.createItemPanel(item);
		if (table.editor != null)
		{
			table.editor.setItem(item);
		}
		return table.editor;
	}

	public void destroyChildComponent(HierarchicalTable parentTable, Component component, int rowIndex)
	{
		// If keyboard focus is inside the editor being removed, it is moved back to the table
		// first, so focus is not left on a detached component.
		Component focused = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focused != null && SwingUtilities.isDescendingFrom(focused, table.editor))
		{
			parentTable.requestFocus();
		}
		// Commit runs before the item is cleared, so pending edits still reach the item.
		table.editor.commit();
		table.editor.setItem(null);
	}
}
