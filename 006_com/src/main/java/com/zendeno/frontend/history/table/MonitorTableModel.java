package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.SearchColumn;
import com.welneria.framework.gui.quicksearch.SearchFilter;
import com.welneria.framework.platform.StringUtils;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.d.b.f.actions.RowAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * allRows holds every row in sort order and visibleRows holds the filtered subset that is shown.
 * selectedRow is an index into visibleRows, where -1 means no selection.
 */
abstract public class MonitorTableModel extends AbstractTableModel implements SpanModel {
    final static protected int MAX_ROWS = 1000;

    protected ArrayList allRows = new ArrayList();
    protected ArrayList visibleRows = new ArrayList();

    protected int selectedRow = -1;

    private TableMonitorPanel controller;
    private int sortColumn;
    private boolean sortDescending = false;
    private Comparator comparator;
    private final Object lock = new Object();
    private boolean updating;

    public MonitorTableModel(TableMonitorPanel controller) {
        this.controller = controller;
        // These abstract methods run from the constructor, before subclass fields are initialized,
        // so overrides must not depend on those fields.
        sortColumn = getDefaultSortColumn();
        comparator = createComparator();
    }

    public Object getLock() {
        return lock;
    }

    @Override
    public int getRowCount() {
        return visibleRows.size();
    }

    public RowAction[] createSortActions() {
        int columnCount = getColumnCount();
        RowAction[] actions = new RowAction[columnCount];

        for (int i = 0; i < columnCount; i++) {
            actions[i] = new RowAction(controller, "Sort by " + StringUtils.capitalizeWords(getColumnName(i)), i);
        }

        return actions;
    }

    public void setRows(ArrayList newRows) {
        synchronized (lock) {
            try {
                updating = true;

                // Passing null re-sorts and re-filters the current rows.
                if (newRows == null) {
                    newRows = allRows;
                }

                Object oldSelection;

                if (selectedRow > -1) {
                    // The selection is remembered as a row object, not an index, because sorting
                    // and filtering move rows. It is found again with equals() after the update.
                    oldSelection = getRow(selectedRow);
                }
                else {
                    oldSelection = null;
                }

                // The list is sorted in place, so the caller's list is reordered and becomes
                // allRows.
                sortRows(newRows);

                allRows = newRows;
                updateRows();

                if (oldSelection != null) {
                    // If the remembered row was filtered out, selectedRow becomes -1 and the
                    // search is reset.
                    selectedRow = indexOf(oldSelection);
                    if (selectedRow > -1) {
                        controller.selectRow(selectedRow);
                    }
                    else {
                        controller.resetSearch();
                    }
                }
                else {
                    controller.resetSearch();
                }
            }
            finally {
                // The flag is cleared even if the update throws.
                updating = false;
            }
        }
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Filter all rows of the underlying data store and fire the appropriate event.
     */
    public void updateRows() {
        synchronized (getLock()) {
            visibleRows = filterRows(allRows);
            onRowsChanged(visibleRows);
            // Even when no event is fired, the footer is still repainted.
            if (shouldNotifyChanges()) {
                fireTableDataChanged();
            }
            controller.repaintFooter();
        }
    }

    protected void onRowsChanged(ArrayList visibleRows) {

    }

    /**
     * Remove all rows from this table.
     */
    public void clearRows() {
        synchronized (lock) {
            int rowCount = visibleRows.size();
            if (rowCount>0) {
                fireTableRowsDeleted(0, rowCount-1);
            }

            allRows = new ArrayList();
            visibleRows = new ArrayList();
            controller.repaintFooter();
        }
    }

    /**
     * Sort by column. If the column number passed is the same as was passed on the
     * last invocation of this method, invert the ordering direction.
     * @param columnNo the index of the column to sort by.
     */
    public void sortByColumn(int columnNo) {
        synchronized (lock) {
            // A negative column number keeps the sort column and direction and only reapplies the
            // current order.
            if (columnNo > -1) {
                if (sortColumn == columnNo) {
                    sortDescending = !sortDescending;
                }
                else {
                    sortColumn = columnNo;
                    sortDescending = false;
                }
            }

            // While the section is inactive only the sort state changes. The rows keep their old
            // order until the next setRows().
            if (controller.isShowing()) {
                // A copy is passed because setRows() sorts its argument in place.
                setRows(new ArrayList(allRows));
            }

            controller.refreshSortState();
        }
    }

    /**
     * Get the index of the column to sort by.
     * @return the index of the column to sort by.
     */
    public int getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(int sortColumn) {
        this.sortColumn = sortColumn;
    }

    /**
     * Get the sort direction for the current column.
     * @return <code>true</code> if the sort direction of the current column is inverted.
     */
    public boolean isSortDescending() {
        return sortDescending;
    }

    public void setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
    }

    public int indexOf(Object oldSelection) {
        for (int i = 0; i < getRowCount(); i++) {
            // Rows are matched with equals(), and the first equal visible row wins.
            if (getRow(i).equals(oldSelection)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example with 5 rows and row 2 selected. NEXT searches rows 3 to 4. PREVIOUS searches rows 1
     * down to 0. NORMAL searches rows 2 to 4, then wraps to rows 0 to 1. With row 0 selected,
     * PREVIOUS keeps start 0 and searches forward. With the last row selected, NEXT searches only
     * that row.
     */
    public int quickSearch(String text, QuickSearchMode searchMode) {
        int range = getRowCount();

        if (range == 0) {
            return -1;
        }

        int start = 0;
        int end = range;

        if (selectedRow > -1) {
            start = selectedRow;

            if (searchMode == QuickSearchMode.QUICKSEARCH_NEXT) {
                if (start < range - 1) {
                    start++;
                }
            }
            else if (searchMode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
                if (start > 0) {
                    start--;
                    end = 0;
                }
            }
        }

        if (searchRange(text, start, end)) {
            return selectedRow;
        }

        if (searchMode == QuickSearchMode.QUICKSEARCH_NORMAL && start > 0) {
            if (searchRange(text, 0, start)) {
                return selectedRow;
            }
        }

        // Without a match, NORMAL reports -1, while NEXT and PREVIOUS return the unchanged
        // selection.
        if (searchMode == QuickSearchMode.QUICKSEARCH_NORMAL) {
            return -1;
        }

        return selectedRow;
    }

    public boolean searchRange(String text, int from, int to) {
        int oldSelectedRow = selectedRow;
        // An ascending range excludes "to" and a descending range includes it, so (1, 0) checks
        // rows 1 and 0. When from equals to, the single row "from" is checked.
        int step = to > from ? 1 : -1;
        
        for (int i = from; step > 0 ? i < to : i >= to; i+=step) {
            Object row = getRow(i);
            if (matchesText(row, text)) {
                selectedRow = i;
                // Both the previously selected row and the new one are repainted.
                if (oldSelectedRow > -1) {
                    fireTableRowsUpdated(oldSelectedRow, oldSelectedRow);
                }
                fireTableRowsUpdated(selectedRow, selectedRow);
                return true;
            }
        }

        if (selectedRow > -1) {
            fireTableRowsUpdated(selectedRow, selectedRow);
        }

        return false;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    /**
     * Test if the text represented by the object contains a string.
     * @param object the object to test.
     * @param text   the string to check for.
     * @return <code>true</code> if the text represented by the object contains the given text.
     */
    protected boolean matchesText(Object object, String text) {
        return object instanceof SearchFilter && ((SearchFilter) object).accept(text);
    }

    /**
     * Clear the selection, if any.
     */
    public void clearSelection() {
        if (selectedRow > -1) {
            int oldSelectedRow = selectedRow;
            selectedRow = -1;
            fireTableRowsUpdated(oldSelectedRow, oldSelectedRow);

        }
    }

    /**
     * Configure a JTable for display of this model.
     * @param table the JTable.
     */
    public void setupTable(JTable table) {
        // A fresh column model is installed so that repeated calls do not accumulate columns.
        table.setColumnModel(new DefaultTableColumnModel());
        int columnCount = getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            table.addColumn(createColumn(i));
        }
    }

    protected abstract ArrayList filterRows(ArrayList newRows);

    protected abstract Comparator createComparator();

    protected abstract int getDefaultSortColumn();

    protected abstract int getColumnWidth(int columnIndex);

    protected abstract int getColumnMinWidth(int columnIndex);

    protected abstract int getColumnMaxWidth(int columnIndex);

    /**
     * Get a custom cell renderer for this model.
     * @param columnIndex the index of the column to get the renderer for.
     * @return <code>null</code> if the default rendering is used.
     */
    protected abstract TableCellRenderer getColumnRenderer(int columnIndex);

    public TableMonitorPanel getController() {
        return controller;
    }

    protected String getPreferenceKey() {
        return controller.getKeyHandler().getSearchText();
    }

    /**
     * Determine, if updateRows() fires a table data change event.
     *
     * @return <code>true</code>, if a table data change event is to be fired.
     */
    protected boolean shouldNotifyChanges() {
        return true;
    }

    /**
     * Create the column at the given index.
     *
     * @param columnIndex the index of the column to create.
     * @return the TableColumn instance for the column at the given index.
     */
    protected TableColumn createColumn(int columnIndex) {
        TableColumn column = new TableColumn(columnIndex);
        column.setMinWidth(getColumnMinWidth(columnIndex));

        int maxWidth = getColumnMaxWidth(columnIndex);
        // A maximum width of zero or less leaves the column without a maximum.
        if (maxWidth > 0) {
            column.setMaxWidth(maxWidth);
        }

        int width = getColumnWidth(columnIndex);
        column.setWidth(width);
        column.setPreferredWidth(width);

        TableCellRenderer cellRenderer = getColumnRenderer(columnIndex);
        // A null renderer leaves the table's default renderer in place.
        if (cellRenderer != null) {
            column.setCellRenderer(cellRenderer);
        }

        return column;
    }


    public SearchColumn[] getSearchColumns() {
        return new SearchColumn[0];
    }

    public Object getRow(int row) {
        return visibleRows.get(row);
    }

    public ArrayList getRows() {
        return visibleRows;
    }

    /**
     * The matchers are reset and reused, so they keep state between calls. matches() requires the
     * whole text to match. Null text never matches, and null matchers are skipped.
     */
    protected boolean matchesAny(String text, Matcher[] matchers) {
        if (text == null) {
            return false;
        }

        for (int i = 0; i < matchers.length; i++) {
            Matcher matcher = matchers[i];

            if (matcher != null) {
                matcher.reset(text);

                if (matcher.matches()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void sortRows(ArrayList list) {
        Collections.sort(list, comparator);
    }

    public int getRowSpan(int row) {
        return 1;
    }

    public String toText(Object value) {
        return value.toString();
    }

    public Object getSpanValue(int rowIndex, int columnIndex, Object row) {
        return getValueAt(rowIndex, columnIndex);
    }

    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        return null;
    }

    public boolean isCellSpanOn() {
        return false;
    }
}
