package com.welneria.framework.gui.listedit.panels;

import com.welneria.framework.gui.list.selection.ItemListBase;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * List panel using a {@link ListTable}.  It supports custom
 * {@link TableCellRenderer TableCellRenderers} and a custom composite component
 * associated with the currently selected item.
 */
abstract public class EditableListPanel extends ItemListBase implements ListSelectionListener
{
	private ListTable table;
	private ListTableModel model;

	public EditableListPanel(Component parent)
	{
		super(parent);
	}

	/** Returns a {@link TableCellRenderer} for rendering the table rows. */
	abstract protected TableCellRenderer getCellRenderer();

	/** Returns a subclass-specific editor so subclasses can support custom editing. */
	abstract protected ListItemPanel createItemPanel(Object item);

	/** Returns the single table used for rendering and editing items. */
	public ListTable getTable()
	{
		return table;
	}

	/** Method that selects the given object. */
	public void selectItem(Object item)
	{
		// indexOf uses equals, so with duplicate items the first match is selected.
		int pos = getItemsView().indexOf(item);
		if (pos > -1)
		{
			table.getSelectionModel().setSelectionInterval(pos, pos);
			table.scrollRectToVisible(table.getCellRect(pos, 0, true));
		}
	}

	@Override
	public void setItems(List items)
	{
		// Clears the selection and collapses rows before swapping items, so no open editor keeps
		// an item from the old list.
		table.clearSelection();
		table.collapseAllRows();

		super.setItems(items);
	}

	@Override
	protected void refreshView()
	{
		model.fireTableDataChanged();
	}

	@Override
	protected JComponent createView()
	{
		return table;
	}

	@Override
	protected int getLeadIndex()
	{
		// -1 when nothing is selected.
		return table.getSelectedRow();
	}

	@Override
	protected void setLeadIndex(int index)
	{
		setIndexSelected(index, true);
	}

	@Override
	protected int[] getSelectedIndices()
	{
		return table.getSelectedRows();
	}

	@Override
	protected void setIndexSelected(int index, boolean state)
	{
		// state is ignored: this always selects exactly one row, replacing the selection, matching
		// SINGLE_SELECTION.
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	@Override
	protected void removeFromView(int pos)
	{
		model.fireTableRowsDeleted(pos, pos);
	}

	@Override
	protected void insertIntoView(Object itemToAdd, int pos)
	{
		model.fireTableRowsInserted(pos, pos);
	}

	@Override
	protected int indexAt(Point point)
	{
		return table.rowAtPoint(point);
	}

	protected boolean isItemSelectable(Object item)
	{
		return true;
	}

	@Override
	protected List getItemsView()
	{
		return super.getItemsView();
	}

	@Override
	protected void styleScrollPane(JScrollPane scroll)
	{
		super.styleScrollPane(scroll);
		scroll.getViewport().setBackground(UIManager.getColor("Table.background"));
	}

	@Override
	protected void initScrollPane()
	{
		// Table and model are created here, not in the constructor; table stays null until
		// initScrollPane runs, so methods using it must not be called earlier.
		model = new ListTableModel(this);
		table = new ListTable(this, model);
		table.setName("editList");
		super.initScrollPane();
	}

	@Override
	protected void addMouseListeners()
	{
		super.addMouseListeners();
		table.getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * Forces the list to refresh all of its items.  This method is useful when items in the
	 * list may have been updated or modified and the UI needs to be synchronized.
	 */
	public void refreshItems()
	{
		// Keeps the selected item across the data-changed event, which clears the table selection;
		// it is reselected by identity via selectItem.
		Object x = getSingleSelectedItem();
		model.fireTableDataChanged();
		if (x != null)
		{
			selectItem(x);
		}
	}

	/**
	 * Commits the editor of the currently selected item.
	 */
	public void refreshEditor()
	{
		getTable().refreshEditor();
	}

	@Override
	protected void onDelete()
	{
		super.onDelete();
		// Repaints only when the list is still empty after the add.
		if (getItemsView().size() == 0)
		{
			repaint();
		}
	}
}
