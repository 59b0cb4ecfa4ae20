package com.welneria.framework.gui.listedit;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import com.welneria.framework.gui.ScrollingList;
import com.welneria.framework.gui.list.panel.ListPanel;

/**
 *
 * Base class for object edit list components.
 *
 * @param E - List item type.
 */
@SuppressWarnings("unchecked")
public abstract class EditList<E> extends ListPanel<E> implements
		ListSelectionListener
{
	/** List table component name. */
	public static final String EDIT_LIST_NAME = "editList";

	/** The list table component. */
	private EditTable<E> table;

	/** Model for the list table. */
	private ListTableModel<E> tableModel;

	/**
	 * Constructor.
	 */
	public EditList(final Component parent)
	{
		super(parent);
	}

	/**
	 * Creates the table cell renderer.
	 *
	 * @return The renderer.
	 */
	abstract protected TableCellRenderer createCellRenderer();

	/**
	 * Creates the panel representing the list cell (expanded).
	 *
	 * @param value The value to set on the returned panel.
	 * @return The panel representing the list cell.
	 */
	abstract protected ListCellPanel<E> createCellPanel(final E value);

	/**
	 * Returns the list table.
	 *
	 * @return The list table.
	 */
	public EditTable<E> getTable()
	{
		return table;
	}

	/**
	 * Selects the item in the table.
	 *
	 * @param value The value to select.
	 */
	public void selectItem(final E value)
    {
    	// Values not in the list leave the selection unchanged.
    	int idx = getItems().indexOf(value);
    	if(idx > -1)
    	{
    		// Single selection mode, so this selects exactly one row; the table's selection
    		// listener then expands it.
    		table.getSelectionModel().setSelectionInterval(idx, idx);
    		table.scrollRectToVisible(table.getCellRect(idx, 0, true));
    	}
    }

	/**
	 * Selection is cleared and rows collapsed before the items change, so no expanded cell panel
	 * keeps an item from the old list.
	 */
	@Override
	public void setItems(List<? extends E> items)
	{
		// Clears the selection.
        table.clearSelection();
        // Collapses all rows.
        table.collapseAllRows();

        super.setItems(items);
	}

	@Override
	protected void refreshData()
	{
		tableModel.fireTableDataChanged();
	}

	@Override
	public JComponent getComponent()
	{
		return table;
	}

	@Override
	protected int getSelectedIndex()
	{
		return table.getSelectedRow();
	}

	@Override
	protected void selectIndex(int row)
	{
		selectRow(row, true);
	}

	@Override
	protected int[] getSelectedIndices()
	{
		return table.getSelectedRows();
	}

	@Override
	protected void selectRow(int row, boolean shiftDown)
	{
		table.getSelectionModel()
		.setSelectionInterval(row, row);
	}

	@Override
	protected void onRowDeleted(int removedRow)
	{
		tableModel.fireTableRowsDeleted(removedRow, removedRow);
	}

	@Override
	protected void onRowInserted(E value, int insertRow)
	{
		tableModel.fireTableRowsInserted(insertRow, insertRow);
	}

	@Override
	protected int getRowAt(final Point p)
	{
		return table.rowAtPoint(p);
	}

	/**
	 * Determines if the list item can be edited.
	 *
	 * @param value The value to edit.
	 *
	 * @return Returns true by default.
	 */
	protected boolean canEdit(final E value)
	{
		return true;
	}

	/**
	 * Gets the items of the list.
	 *
	 * @return The list items.
	 */
	@Override
	protected List<E> getItems()
	{
		return super.getItems();
	}

	@Override
	protected void configureScrollPane(ScrollingList sp)
	{
		super.configureScrollPane(sp);
		sp.getViewport().setBackground(UIManager.getColor("Table.background"));
	}

	@Override
	protected void initTable()
	{
		// The model and table must exist before super.initTable, which may call getView or
		// addSelectionListener.
		tableModel = new ListTableModel<E>(this);
		table = new EditTable<E>(this, tableModel);
		table.setName(EDIT_LIST_NAME);
		super.initTable();
	}

	@Override
	protected void initListeners()
	{
		super.initListeners();

		table.getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * Refreshes the table, keeping the selected item selected.
	 */
	public void refreshKeepSelection()
	{
		// The data change event clears the table selection, so the item is captured first and
		// selected again by identity afterwards.
		Object selectedItem = getSelectedValue();

		tableModel.fireTableDataChanged();

		if (selectedItem != null)
		{
			selectItem((E) selectedItem);
		}
	}

	/**
	 * Commits the active cell activating a stop editing event.
	 */
	public void stopEditing()
	{
		getTable().commitActiveCell();
	}

	@Override
	protected void updateEmptyState()
	{
		super.updateEmptyState();

		// An empty table paints nothing by itself, so the list repaints its own area.
		if (getItems().size() == 0)
		{
			repaint();
		}
	}

	/**
	 * Determines if this class refreshes the item when selected. Default always returns true.
	 *
	 * @return Returns true by default.
	 */
	public boolean isRefreshOnSelect()
	{
		return true;
	}
}
