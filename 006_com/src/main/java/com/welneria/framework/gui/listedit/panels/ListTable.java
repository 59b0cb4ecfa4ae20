/*
 * Single-column hierarchical table that shows each item as a row and expands the selected row to
 * show an editor panel made by the owner. The configuration step wires in the child factory, a
 * listener that expands each newly selected row, and replacement key actions. The editor field
 * holds the panel most recently created by the factory.
 */
package com.welneria.framework.gui.listedit.panels;

import com.jidesoft.grid.HierarchicalTable;

import java.awt.Dimension;

import javax.swing.JViewport;
import javax.swing.ListSelectionModel;

public class ListTable extends HierarchicalTable
{
	EditableListPanel owner;
	ListTableModel model;
	ListItemPanel editor;

	public ListTable(EditableListPanel owner, ListTableModel model)
	{
		this.owner = owner;
		this.model = model;
		setModel(model);
		configure();
	}

	public void refreshEditor()
	{
		if (getSelectedRow() > -1 && editor != null)
		{
			editor.commit();
		}
	}

	public EditableListPanel getOwner()
	{
		return owner;
	}

	private void configure()
	{
		setHierarchicalColumn(-1);
		setSingleExpansion(true);
		setShowGrid(false);
		// A zero preferred size hides the header row.
		getTableHeader().setPreferredSize(new Dimension(0, 0));
		setRowAutoResizes(true);
		// The owner's getCellRenderer is called here during construction, so it must already work
		// at that point.
		getColumnModel().getColumn(0).setCellRenderer(owner.getCellRenderer());

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setComponentFactory(new ChildComponentFactory(this));
		getSelectionModel().addListSelectionListener(new RowSelectionListener(this));

		getActionMap().put("selectNextColumnCell", new FocusNextAction(this));
		getActionMap().put("selectPreviousColumnCell", new FocusPreviousAction(this));
		getActionMap().put("startEditing", new StartEditingAction(this));
	}

	// the selected row is never collapsed
	public void collapseRow(int row)
	{
		// Keeping the selected row expanded keeps its editor on screen.
		if (!isRowSelected(row))
		{
			super.collapseRow(row);
		}
	}

	public boolean getScrollableTracksViewportHeight()
	{
		if (getParent() instanceof JViewport)
		{
			// The table stretches to fill the viewport only when the viewport is taller than the
			// table's preferred height. For example, a height of 400 against 250 fills the
			// viewport, while 200 against 250 keeps the table's own height and lets it scroll.
			return (getParent().getHeight() > getPreferredSize().height);
		}
		return false;
	}
}
