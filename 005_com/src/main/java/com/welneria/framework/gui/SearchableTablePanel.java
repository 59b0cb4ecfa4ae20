/*
 * An abstract searchable dialog that lists its items in a quick-search table. Columns come from
 * subclass column definitions, and cell values come from each EnumRow's getValueAt. initTable
 * builds the model chain: an ObjectTableModel over getItems(), optionally wrapped by a quick
 * filter field, then a sort-toggle model. The table, filter and selection accessors read fields
 * that stay null until initTable has run. Selected view rows are mapped back through the table's
 * sorting and the filter to indices into getItems().
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.grid.table.ColumnConfig;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.welneria.framework.gui.grid.table.EnumRow;
import com.welneria.framework.gui.quicksearch.QuickSearchTable;
import com.welneria.framework.gui.render.SortToggleTableModel;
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

public abstract class SearchableTablePanel<R extends EnumRow> extends SearchableDialog {

	private QuickSearchTable table;
	private QuickTableFilterField quickFilter;
	private ObjectTableModel tableModel;

	public SearchableTablePanel(Window owner, List items, String title, String itemLabel, int maxWidth, int maxHeight) {
		super(owner, items, title, itemLabel, maxWidth, maxHeight);
	}

	protected abstract ColumnDef[] getColumns();

	protected abstract int[] getColumnWidths();

	@Override
	protected JComponent getTableComponent() {
		return table;
	}

	@Override
	protected QuickFilterField getQuickFilterField() {
		return quickFilter;
	}

	@Override
	protected ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	/**
	 * Returns null when nothing is selected, because getSelectedRow then gives -1.
	 */
	public R getSelectedItem() {
		int row = table.getSelectedRow();
		return row >= 0 ? getItemAt(row) : null;
	}

	@Override
	public List<R> getSelectedItems() {
		int[] rows = table.getSelectedRows();
		List<R> list = new ArrayList<R>();
		for (int row : rows) {
			list.add(getItemAt(row));
		}
		return list;
	}

	/**
	 * Converts a view row in two steps: the table's getActualRowAt undoes the table-level sorting,
	 * then the filter model's getActualRowAt turns the filtered index into an index into
	 * getItems().
	 */
	private R getItemAt(int row) {
		FilterableTableModel filteredModel = (FilterableTableModel)quickFilter.getDisplayTableModel();
		int actualRow = filteredModel.getActualRowAt(table.getActualRowAt(row));
		return (R)getItems().get(actualRow);
	}

	@Override
	public void setItems(List items) {
		super.setItems(items);
	}

	@Override
	protected boolean hasSelection() {
		return table.getSelectedRow() > -1;
	}

	@Override
	protected String getSearchLabel() {
		return Messages2.getString("table.start.search.label");
	}

	@Override
	protected void initTable() {
		tableModel = new ObjectTableModel();

		table = new QuickSearchTable();
		table.setSearchColumns(getColumnWidths());

		TableModel tbModel;
		// With the filter field, the filter's display model sits between the object model and the
		// table; otherwise the table reads the object model directly.
		if (useFilterField()) {
			quickFilter = new SortableTableModel2(tableModel, getColumnWidths());
			quickFilter.setTable(table);
			tbModel = quickFilter.getDisplayTableModel();
		} else {
			tbModel = tableModel;
		}

		table.setModel(new SortToggleTableModel(tbModel));

		// we don't support multiple sort
		table.setMultiColumnSortable(false);

		// don't want re-ordering
		table.getTableHeader().setReorderingAllowed(false);

		// add all the required columns
		ColumnConfig.applyColumns(table, getColumns(), 60);

		// set the default sort for the table
		table.sortColumn(0);

		// Runs last, after the table and filter fields are set, so the overridden getters return
		// them instead of null.
		super.initTable();
	}

	@Override
	public Object getSelectedValue() {
		return getSelectedItem();
	}

	/**
	 * Reads getItems() and getColumns() on every call instead of caching them, so the row and
	 * column counts follow whatever they return at that moment.
	 */
	private class ObjectTableModel extends AbstractTableModel {

		/* **********************************************************************
		 * TableModel
		 ************************************************************************/

		@Override
		public int getRowCount() {
			return getItems().size();
		}

		@Override
		public int getColumnCount() {
			return getColumns().length;
		}

		@Override
		public String getColumnName(int column) {
			return getColumns()[column].getConfig().getTitle();
		}

		@Override
		public Object getValueAt(int row, int column) {
			R item = (R)getItems().get(row);
			return item.getValueAt(column);
		}
	}
}
