/*
 * Shows the dialog's item list as a sortable table whose rows come straight from getItems(), with
 * columns and widths supplied by a subclass. createComponents builds the row model and, when
 * filtering is on, puts a quick filter field's display model over it. It then wraps the result,
 * sorts by the first column and hands over to the base dialog. Selection queries map view rows
 * back through sorting and filtering to indexes in getItems().
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.selector.table.ColumnDescriptor;
import com.welneria.framework.gui.selector.table.ColumnSetup;
import com.welneria.framework.gui.selector.table.EnumBackedRow;
import com.welneria.framework.gui.search.SearchableTable;
import com.welneria.framework.gui.tableheader.TableModelWrapper;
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

public abstract class TableSelector<R extends EnumBackedRow> extends SelectorDialog {

  private SearchableTable table;
  private QuickTableFilterField filterField;
  private RowTableModel tableModel;

  public TableSelector(Window context, List items, String title, String message, int width, int height) {
    super(context, items, title, message, width, height);
  }

  protected abstract ColumnDescriptor[] getColumns();

  protected abstract int[] getColumnWidths();

  protected SearchableTable getTable() {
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
    // getSelectedRow() is -1 when nothing is selected, so this returns null in that case;
    // hasSelection uses the same test.
    int row = table.getSelectedRow();
    if (row >= 0) {
      return getRowItem(row);
    }
    return null;
  }

  @Override
  public List<R> getSelectedItems() {
    // Items come back in the order of the table's selected view rows, each one converted through
    // getRowItem.
    int[] selectedRows = table.getSelectedRows();
    List<R> selected = new ArrayList<>();
    for (int row : selectedRows) selected.add(getRowItem(row));
    return selected;
  }

  /**
   * Mapping takes two steps: a view row becomes a row of the filter's display model, then a row of
   * the unfiltered model, which indexes getItems(). It reads filterField, which createComponents
   * sets only when isFilterable() is true.
   */
  @SuppressWarnings("unchecked")
  private R getRowItem(int row) {
    // convert the row so that sorting is being considered
    int filteredRow = table.getActualRowAt(row);
    // then another row if filtering is used
    int modelRow = ((FilterableTableModel) (Object) filterField.getDisplayTableModel()).getActualRowAt(filteredRow);
    return (R) getItems().get(modelRow);
  }

  @Override
  public void setItems(List list) {
    super.setItems(list);
  }

  @Override
  protected boolean hasSelection() {
    return table.getSelectedRow() > -1;
  }

  @Override
  protected String getSearchLabel() {
    return Messages.getString("table.start.search.label");
  }

  @Override
  protected void createComponents() {
    tableModel = new RowTableModel();
    table = new SearchableTable();
    table.setHighlightColumns(getColumnWidths());
    TableModel model = tableModel;
    // With filtering on, the table shows the filter's display model instead of tableModel, which
    // is why getRowItem has to undo the filter as well as the sort.
    if (isFilterable()) {
      filterField = new HintedTableFilterField(model, getColumnWidths());
      filterField.setTable(table);
      model = filterField.getDisplayTableModel();
    }
    table.setModel(new TableModelWrapper(model));
    table.setMultiColumnSortable(false);
    table.getTableHeader().setReorderingAllowed(false);
    ColumnSetup.configureColumns(table, getColumns(), 60);
    table.sortColumn(0);
    // Runs last, once the table and filter field exist, so getTable(), getFilterField() and
    // getListSelectionModel() return them from then on.
    super.createComponents();
  }

  @Override
  public Object getSelectedValue() {
    return getSelectedItem();
  }

  @Override
  protected JComponent getSelectionComponent() {
    return getTable();
  }

  /**
   * Reads getItems() and getColumns() on every call and caches no rows; each item must be an
   * EnumBackedRow.
   */
  private class RowTableModel extends AbstractTableModel {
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
      return getColumns()[column].getHeader().getTitle();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return ((EnumBackedRow) getItems().get(rowIndex)).getValueAt(columnIndex);
    }
  }

}
