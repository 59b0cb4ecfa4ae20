package com.welneria.framework.gui;

import com.welneria.framework.gui.tablemodel.WrappedTableModel;
import com.welneria.framework.gui.selector.table.TableRow;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.grid.QuickTableFilterField;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A selector dialog that shows its items as the rows of a table. The rows can optionally be
 * filtered with a quick 'search' field, and the table is initially sorted on its first column.
 *
 * @param <R> The type of item to display
 */
public abstract class TableSelector<R extends TableRow> extends SelectorDialog {
	private com.welneria.framework.gui.grid.GridTable table;
	private QuickTableFilterField filterField;
	private RowTableModel tableModel;

	/**
	 * Returns the column definitions describing how to display item properties in the table.
	 *
	 * @return the column definitions
	 */
	protected abstract com.welneria.framework.gui.selector.table.ColumnDef[] getColumns();

	/**
	 * This method provides column widths for the table.
	 *
	 * @return an array of integers.
	 */
	protected abstract int[] getColumnWidths();

	public TableSelector(Window parent, List items, String title, String label, int selectionMode, int width) {
		super(parent, items, title, label, selectionMode, width);
	}

	protected com.welneria.framework.gui.grid.GridTable getTable() {
		return table;
	}

	@Override
	protected QuickFilterField getFilterField() {
		return filterField;
	}

	@Override
	protected ListSelectionModel getListSelectionModel() {
		return table.getSelectionModel();
	}

	public R getSelectedItem() {
		final int row = table.getSelectedRow();
		return row >= 0 ? getRowAt(row) : null;
	}

	/**
	 * Returns the list of selected items. By default this method returns an instance of ArrayList.
	 *
	 * @return the list - will not be null.
	 */
	@Override
	public List<R> getSelectedItems() {
		// Returns an empty list when nothing is selected, never null.
		final int[] rows = table.getSelectedRows();
		final List<R> result = new ArrayList<>();
		for (final int row : rows)
			result.add(getRowAt(row));
		return result;
	}

	/**
	 * Returns the actual item at the given table row number. The row
	 * number may be displaying a filtered table model, so there is some extra work.
	 */
	private R getRowAt(final int row) {
		// Converts a view row back to an item index in two steps: the sort mapping first, then the
		// filter mapping. The two lookups must stay in this order.
		final int row_unsorted = table.getActualRowAt(row);
		final int row_unfiltered;
		// Without a filter field the displayed model is the raw model, so the unsorted row is
		// already the item index.
		if (filterField != null) {
			final FilterableTableModel tm_filtered = (FilterableTableModel) (Object) filterField.getDisplayTableModel();
			row_unfiltered = tm_filtered.getActualRowAt(row_unsorted);
		} else {
			row_unfiltered = row_unsorted;
		}
		// The cast to R is unchecked, so the items list must contain only R instances.
		return (R) getItems().get(row_unfiltered);
	}

	@Override
	public void setItems(List list) {
		super.setItems(list);
	}

	@Override
	protected boolean hasSelection() {
		// The same check as getSelectedItem(), which treats a row of -1 as no selection.
		return table.getSelectedRow() > -1;
	}

	@Override
	protected String getSearchLabel() {
		return Messages.get("table.start.search.label");
	}

	@Override
	protected void buildTable() {
		// The filter field wraps tableModel, so the model must exist before the filter is created.
		tableModel = new RowTableModel();
		table = new com.welneria.framework.gui.grid.GridTable();
		table.setColumnWidths(getColumnWidths());

		// get the displayed table model, either filtered or not
		final TableModel displayTableModel;
		if (isFilterEnabled()) {
			// The filter field replaces the raw model as the model the table displays. getRowAt()
			// relies on this when it maps rows back through the filter.
			filterField = new TableFilterField(tableModel, getColumnWidths());
			filterField.setTable(table);
			displayTableModel = filterField.getDisplayTableModel();
		} else {
			displayTableModel = tableModel;
		}
		table.setModel(new WrappedTableModel(displayTableModel));
		table.setMultiColumnSortable(false);
		table.getTableHeader().setReorderingAllowed(false);
		com.welneria.framework.gui.selector.table.ColumnSetup.install(table, getColumns(), 60);
		// Sorting happens after the columns are installed, so column 0 exists by then.
		table.sortColumn(0);
		// The superclass is called last, when the table and filter field are both ready.
		super.buildTable();
	}

	@Override
	public Object getResult() {
		return getSelectedItem();
	}

	@Override
	protected JComponent getContentComponent() {
		return getTable();
	}

	/**
	 * Model of the data in table.
	 */
	private class RowTableModel extends AbstractTableModel {
		/**
		 * Reads getItems() on every call, so it reflects a list replaced through setItems(); the
		 * table still has to be told about the change to repaint.
		 */
		@Override
		public int getRowCount() {
			return getItems().size();
		}

		@Override
		public int getColumnCount() {
			return getColumns().length;
		}

		@Override
		public String getColumnName(final int columnIndex) {
			// Columns are looked up again on every call, so getColumns() should return a stable
			// array.
			return getColumns()[columnIndex].getHeader().getTitle();
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			final R row = (R) getItems().get(rowIndex);
			return row.getValueAt(columnIndex);
		}
	}

}
