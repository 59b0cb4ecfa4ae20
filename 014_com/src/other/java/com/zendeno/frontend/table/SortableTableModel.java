/*
 * Holds the rows and column definitions behind a sortable table, and keeps sort order, filtering,
 * footer totals, quick-search highlighting and header hints in step. Subclasses supply the columns
 * through defineColumns, map row objects to values through extractValue and choose the visible
 * rows through filterRows. setRows sorts the incoming rows with RowComparator and stores them as
 * sourceRows. updateTable then filters them into rows, recomputes totals and fires a data change,
 * and the selection is restored by equality. setRows, updateTable, clearRows and sortByColumn
 * synchronize on the lock object. installTable rebuilds a JTable's column model from the
 * definitions and attaches header tooltip hints.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightCellRenderer;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.quicksearch.SearchCriteria;
import com.welneria.framework.gui.quicksearch.StyledCellBase;
import com.welneria.framework.util.StringUtils;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.stacktrace.ui.renderer.DateFormats;
import com.zendeno.frontend.view.detail.action.MoveItemAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortableTableModel<T> extends AbstractTableModel implements SpanModel {

    /**
     * One tooltip hint group per column definition that has a tooltip; installTable rebuilds the
     * map.
     */
    private Map<ColumnDefinition<T>, ComponentGroup> headerHints;
    /**
     * Wrapped tree-table renderers, cached by column index and cleared whenever the columns are
     * redefined.
     */
    private Map<Integer, HighlightCellRenderer> rendererMap;
    private List<ColumnDefinition<T>> columns;
    /**
     * The tie-break column for RowComparator: the last column that reports isSearchable during
     * updateColumns.
     */
    private ColumnDefinition<T> totalColumn;
    /**
     * Search columns built on the first getRendererSpecs call and returned unchanged after that.
     */
    private QuickSearchTreeTable.SearchColumn[] rendererCache;
    private TableView<?, ?> owner;
    private final Object lock = new Object();
    private Comparator<Object> comparator;
    /**
     * -1 means unsorted, and RowComparator then treats all rows as equal.
     */
    private int sortColumn = -1;
    private boolean sortAscending = false;
    /**
     * Set for the duration of setRows and reset in its finally block.
     */
    private boolean sorting;
    /**
     * The full sorted row list; rows holds the filtered subset that the table shows.
     */
    protected ArrayList<?> sourceRows = new ArrayList<>();
    protected ArrayList<?> rows = new ArrayList<>();
    /**
     * Index in rows of the current quick-search match, or -1. It drives the highlighting in
     * getCellValue and sets where quickSearch starts.
     */
    protected int selectedRow = -1;

    public SortableTableModel(TableView owner) {

        // Both maps exist before the initSort hook runs, so updateColumns finds rendererMap ready
        // to clear.
        headerHints = new HashMap<>();
        rendererMap = new HashMap<>();
        this.owner = owner;
        // Subclasses that return false from needsSortInit leave columns and comparator null until
        // they call initSort themselves; getColumnCount needs the columns set.
        if (needsSortInit()) {
            initSort();
        }
    }

    protected boolean needsSortInit() {
        return true;
    }

    protected void initSort() {
        // The columns must exist before the comparator is used, because RowComparator reads the
        // sort column's definition.
        updateColumns();
        comparator = createComparator();
    }

    public List<ColumnDefinition<T>> getColumns() {
        return columns;
    }

    public T getRowValue(int rowIndex) {
        return extractValue(getRow(rowIndex));
    }

    /**
     * Rejects indexes outside the column list: column 7 with 5 columns throws
     * IllegalArgumentException with the message "column 7, max 5".
     */
    public ColumnDefinition<T> getColumn2(int column) {
        if (column < 0 || column >= columns.size()) {
            throw new IllegalArgumentException("column " + column +
                    ", max " + columns.size());
        }
        return columns.get(column);
    }

    /**
     * Returns the first column whose class is columnType or a subclass of it, already cast to that
     * type, or null if there is none.
     */
    public <U extends ColumnDefinition<T>> U findColumn(Class<U> columnType) {
        for (ColumnDefinition<T> column : columns) {
            if (columnType.isAssignableFrom(column.getClass()))
                return columnType.cast(column);
        }
        return null;
    }

    public ColumnDefinition<?> findColumnByType(Class<?> columnType) {
        for (ColumnDefinition<T> column : columns) {
            if (columnType.isAssignableFrom(column.getClass()))
                return column;
        }
        return null;
    }

    /**
     * Rebuilds the columns from defineColumns and numbers them in order. Each sortable column
     * overwrites the sort settings, so the last sortable column becomes the sort column with its
     * default direction; setSortColumn only takes effect when the owner has a menu. In the same
     * way, the last searchable column becomes the tie-break column.
     */
    public void updateColumns() {
        List<ColumnDefinition<T>> newColumns = new ArrayList<>();
        defineColumns(newColumns);

        this.columns = newColumns;
        int index = 0;
        for (ColumnDefinition<T> column : newColumns) {
            column.setIndex(index++);
            if (column.isSortable()) {
                setSortColumn(column.getIndex());
                setSortAscending(isDefaultAscending(column.getIndex()));
            }
            if (column.isSearchable()) {
                totalColumn = column;
            }
        }

        if (rendererMap != null) rendererMap.clear();
    }

    protected void setColumns(List<ColumnDefinition<T>> columns) {
        this.columns = columns;
    }

    protected void defineColumns(List<ColumnDefinition<T>> newColumns) {

    }

    /**
     * Reuses an existing definition of the same class and copies the new name and label onto it,
     * so defineColumns can keep the same column instances across updates. The new definition is
     * returned only when there is no match.
     */
    protected ColumnDefinition<T> mergeColumn(ColumnDefinition<T> newColumn) {
        if (columns != null) {
            for (ColumnDefinition<T> column : columns) {
                if (column.getClass() == newColumn.getClass()) {
                    column.setName(newColumn.getName());
                    column.setLabel(newColumn.getLabel());
                    return column;
                }
            }
        }
        return newColumn;
    }

    /**
     * Redefines the columns, reinstalls them on the owner's table (the tree table for tree views),
     * then lets the owner refresh its own column state.
     */
    public void refreshColumns() {
        updateColumns();

        if (usesTreeTable()) {
            installTable(((AbstractTreeTableView) getOwner()).getTable2());
        } else {
            installTable(getOwner().getTable());
        }
        getOwner().refreshColumns();
    }

    /**
     * Footer content for a column: the exportable column shows the label "Total:", columns with a
     * calculation mode show their aggregate, and all others show nothing.
     */
    public Object getDisplayValue(int column) {
        ColumnDefinition<T> c = getColumn2(column);
        if (c.isExportable()) return "Total:";
        if (c.getCalculationMode() != ColumnDefinition.CalculationMode.NONE) {
            return c.getAggregate();
        } else {
            return null;
        }
    }

    /**
     * Index of the first exportable column, where the footer label goes, or 0 if there is none.
     */
    public int getTotalRow() {
        for (ColumnDefinition<T> column : columns) {
            if (column.isExportable()) {
                return column.getIndex();
            }
        }
        return 0;
    }

    public Object getLock() {
        return lock;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Creates one sort action per column, each bound to its column index and named after the
     * column label.
     */
    public List<MoveItemAction> createSortActions() {
        int columnCount = getColumnCount();
        List<MoveItemAction> actions = new ArrayList<>();
        for (int c = 0; c < columnCount; c++) {
            actions.add(new MoveItemAction(owner, sortActionName(c), c));
        }
        return actions;
    }

    /**
     * Relabels the existing actions by position, so the owner's option list has to line up with
     * the column indexes.
     */
    public void updateSortActionNames() {
        List<MoveItemAction> options = owner.getSortOptions();
        for (int c = 0; c < options.size(); c++) {
            MoveItemAction moveItemAction = options.get(c);
            moveItemAction.putValue(moveItemAction.NAME, sortActionName(c));
        }
    }

    private String sortActionName(int c) {
        return "Sort by " + StringUtils.capitalizeWords(getColumnLabel(c));
    }

    protected String getColumnLabel(int column) {
        return getColumn2(column).getLabel();
    }

    /**
     * A null list re-sorts the current sourceRows in place. The selected row object is captured
     * before sorting and found again by equals after filtering; if it is gone, or nothing was
     * selected, the owner resets its table state.
     */
    public void setRows(ArrayList<?> newRows) {
        synchronized (lock) {
            try {
                // The flag is set before anything else and cleared in finally, so it stays true
                // for the whole update even if a step throws.
                sorting = true;
                if (newRows == null) newRows = sourceRows;
                Object currentRow = null;
                if (selectedRow > -1) {
                    currentRow = getRow(selectedRow);
                }
                sortRows(newRows);
                sourceRows = newRows;
                updateTable();
                if (currentRow != null) {
                    selectedRow = indexOfRow(currentRow);
                    if (selectedRow > -1) {
                        owner.selectRow(selectedRow);
                    } else {
                        owner.resetTableState();
                    }
                } else {
                    owner.resetTableState();
                }
            } finally {
                sorting = false;
            }
        }
    }

    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }

    public boolean isSorting() {
        return sorting;
    }

    /**
     * Filtering always starts from sourceRows, and totals are computed from the filtered rows
     * only.
     */
    public void updateTable() {
        synchronized (getLock()) {
            this.rows = filterRows(sourceRows);
            calculateTotals(rows);
            if (shouldFireUpdates()) {
                fireTableDataChanged();
            }
            owner.repaintFooter();
        }
    }

    protected void calculateTotals(ArrayList<?> rows) {
        // Totals are computed only when the owner has a footer. Each CALCULATE column is reset
        // first and then fed every filtered row value, so three rows mean three accumulate calls
        // for each such column.
        if (owner.hasFooterView()) {
            for (ColumnDefinition<T> column : columns) {
                if (column.getCalculationMode() == ColumnDefinition.CalculationMode.CALCULATE) {
                    column.resetAggregate();
                }
            }
            for (Object row : rows) {
                T rowObject = extractValue(row);
                for (ColumnDefinition<T> column : columns) {
                    if (column.getCalculationMode() == ColumnDefinition.CalculationMode.CALCULATE) {
                        column.accumulate(rowObject);
                    }
                }
            }
        }
    }

    public void clearRows() {
        synchronized (lock) {
            int rowCount = rows.size();
            if (rowCount > 0) {
                // The deletion event is fired while the old rows are still in place, before both
                // lists are replaced.
                fireTableRowsDeleted(0, rowCount - 1);
            }
            sourceRows = new ArrayList<>();
            rows = new ArrayList<>();
            owner.repaintFooter();
        }
    }

    public void sortByColumn(int column, boolean addToChosen) {
        synchronized (lock) {
            // Choosing the current column again with addToChosen flips the direction; any other
            // choice switches to that column and takes its default direction. Sort state changes
            // only when the owner has a menu and the column is non-negative.
            if (owner.hasMenu() && column > -1) {
                if (addToChosen && this.sortColumn == column) {
                    this.sortAscending = !sortAscending;
                } else {
                    this.sortColumn = column;
                    this.sortAscending = isDefaultAscending(column);
                }
            }
            if (owner.getViewSettings().isAutoSort()) {
                // A copy of sourceRows is sorted, and setRows then replaces sourceRows with that
                // copy.
                setRows(new ArrayList(sourceRows));
            }
            owner.updateFilters();
        }
    }

    /**
     * A direction set on the column (returned by getFormatter) wins. Otherwise, columns drawn with
     * a DateFormats or color swatch renderer start ascending and all others start descending. With
     * no columns yet, the result is false.
     */
    protected boolean isDefaultAscending(int column) {
        if (columns == null) return false;
        ColumnDefinition<T> c = getColumn2(column);
        SortDirection direction = c.getFormatter();
        if (direction != null) {
            return direction == SortDirection.ASCENDING;
        }

        TableCellRenderer cellRenderer = c.getRenderer();
        if (cellRenderer instanceof DateFormats || cellRenderer instanceof TableSupport.ColorSwatchRenderer) {
            return true;
        } else {
            return false;
        }
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(int column) {
        if (owner.hasMenu()) this.sortColumn = column;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public int indexOfRow(Object row) {
        // Linear search by equals over the filtered rows; it returns -1 for a row that is not
        // shown.
        for (int n = 0, rowCount = getRowCount(); n < rowCount; n++) {
            if (getRow(n).equals(row))
                return n;
        }
        return -1;
    }

    /**
     * The search starts from the current match. NEXT moves one row forward, PREVIOUS moves one row
     * back and scans down to row 0, and NORMAL rescans from the match and then wraps around. With
     * 10 rows and a match at 5: NEXT scans 6 to 9, PREVIOUS scans 4 to 0, and NORMAL scans 5 to 9
     * and then 0 to 4. At the last row NEXT does not move, and PREVIOUS at row 0 scans forward
     * instead. When NEXT or PREVIOUS finds nothing, the previous match index is returned.
     */
    public int quickSearch(SearchCriteria searchCriteria, QuickSearchMode mode) {
        int rowCount = getRowCount();
        if (rowCount == 0) return -1;
        int startRow = 0;
        int endRow = rowCount;

        if (selectedRow > -1) {
            startRow = selectedRow;
            if (mode == QuickSearchMode.QUICKSEARCH_NEXT && startRow < rowCount - 1) {
                startRow++;
            } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS && startRow > 0) {
                startRow--;
                endRow = 0;
            }
        }

        boolean matchingRowFound = searchRows(searchCriteria, startRow, endRow);
        if (!matchingRowFound && mode == QuickSearchMode.QUICKSEARCH_NORMAL && startRow > 0) {
            matchingRowFound = searchRows(searchCriteria, 0, startRow);
        }
        if (!matchingRowFound && mode == QuickSearchMode.QUICKSEARCH_NORMAL) {
            return -1;
        }
        return selectedRow;
    }

    /**
     * Scans from start towards end; end is excluded going forward and included going backward, so
     * start 4 and end 0 checks rows 4, 3, 2, 1 and 0. On a match it moves selectedRow and fires
     * updates for the old and new rows so both repaint; with no match it repaints the current row
     * and leaves selectedRow unchanged.
     */
    public boolean searchRows(SearchCriteria searchCriteria, int start, int end) {
        int oldRow = selectedRow;
        int increment = end > start ? 1 : -1;
        int n = start;
        while (increment > 0 ? n < end : n >= end) {
            if (rowMatches(getRow(n), searchCriteria)) {
                selectedRow = n;
                if (oldRow > -1) {
                    fireTableRowsUpdated(oldRow, oldRow);
                }
                fireTableRowsUpdated(selectedRow, selectedRow);
                return true;
            }
            n += increment;
        }
        if (selectedRow > -1) {
            fireTableRowsUpdated(selectedRow, selectedRow);
        }
        return false;
    }

    /**
     * Only string columns take part, and a row matches if any one of them matches.
     */
    protected boolean rowMatches(Object row, SearchCriteria searchCriteria) {
        T o = extractValue(row);
        for (ColumnDefinition<T> column : columns) {
            if (column.isString()) {
                if (column.matches(o, searchCriteria)) return true;
            }
        }
        return false;
    }

    public void clearSearchHighlight() {
        if (selectedRow > -1) {
            int oldRow = selectedRow;
            selectedRow = -1;
            fireTableRowsUpdated(oldRow, oldRow);
        }
    }

    /**
     * Removes the previously installed hints from this table's header, replaces the column model,
     * then adds one TableColumn per definition and registers a hint for each column that has a
     * tooltip.
     */
    public void installTable(JTable table) {
        for (ComponentGroup componentGroup : headerHints.values()) {
            componentGroup.uninstall(table.getTableHeader());
        }
        headerHints.clear();

        // A fresh column model drops any columns left from an earlier install.
        table.setColumnModel(new DefaultTableColumnModel());

        int columnCount = getColumnCount();
        for (int c = 0; c < columnCount; c++) {
            TableColumn tableColumn = createTableColumn(c);
            addColumn(table, tableColumn);
            ColumnDefinition<T> column2 = getColumn2(c);
            String headerTooltip = column2.getTooltip();
            if (headerTooltip != null) {
                headerHints.computeIfAbsent(column2,
                        (key) -> createHeaderHint(headerTooltip, table, key, tableColumn));
            }
        }
    }

    private ComponentGroup createHeaderHint(String headerTooltip, JTable table, ColumnDefinition column2, TableColumn tableColumn) {
        ComponentGroup componentGroup = new ComponentGroup(headerTooltip);
        // The hit test requires the point to be over a header column other than view column 0
        // whose model index belongs to this definition.
        componentGroup.install(table.getTableHeader(), point -> {
            int columnIndex = table.columnAtPoint(point);
            if (columnIndex > 0) {
                int convertedIndex = table.convertColumnIndexToModel(columnIndex);
                if (column2.getIndex() == convertedIndex) {
                    TableCellRenderer renderer = getHeaderRenderer(table, tableColumn);
                    if (renderer instanceof ComponentGroup.ToolTipHitTarget) {
                        Component c = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, tableColumn.getModelIndex());
                        JTableHeader tableHeader = table.getTableHeader();
                        Rectangle headerRect = tableHeader.getHeaderRect(columnIndex);
                        // The renderer component is limited to the header cell width minus 4
                        // pixels (a 100-pixel cell allows 96) while the renderer measures its hit
                        // zone, using the point shifted into the cell's coordinates. The limit is
                        // removed in finally so later painting is not clamped.
                        headerRect.width -= 4;
                        c.setMaximumSize(headerRect.getSize());
                        try {
                            return ((ComponentGroup.ToolTipHitTarget) renderer).isToolTipHit(new Point(point.x - headerRect.x, point.y - headerRect.y));
                        } finally {
                            c.setMaximumSize(null);
                        }
                    }
                }
            }
            return false;
        });
        return componentGroup;
    }

    /**
     * Prefers the column's own header renderer and falls back to the header's default renderer.
     */
    private TableCellRenderer getHeaderRenderer(JTable table, TableColumn tableColumn) {
        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
        if (headerRenderer != null) return headerRenderer;
        JTableHeader tableHeader = table.getTableHeader();
        return tableHeader.getDefaultRenderer();
    }

    protected void addColumn(JTable table, TableColumn tableColumn) {
        table.addColumn(tableColumn);
    }

    abstract protected ArrayList<?> filterRows(ArrayList<?> newRows);

    protected Comparator<Object> createComparator() {
        return new RowComparator();
    }

    protected int getInitialSortColumn() {
        return 0;
    }

    protected int getPreferredWidth(int c) {
        return getColumn2(c).getWidth();
    }

    protected int getMinWidth(int c) {
        return getColumn2(c).getHeaderWidth();
    }

    protected int getMaxWidth(int c) {
        return getColumn2(c).getMaxWidth();
    }

    protected TableCellRenderer getCellRenderer(int c) {
        final TableCellRenderer cellRenderer = getColumn2(c).getRenderer();
        if (usesTreeTable()) {
            // Tree tables get a wrapper around the column's renderer, which has to be a
            // StyledCellBase; one wrapper per column index is cached until the next updateColumns.
            return rendererMap.computeIfAbsent(c, (key) -> new TableCellRendererWrapper((StyledCellBase) cellRenderer));
        }
        return cellRenderer;
    }

    protected abstract T extractValue(Object row);

    @Override
    public String getColumnName(int c) {
        return StringUtils.capitalizeWords(getColumn2(c).getName());
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row value from getRowValue is passed as the raw value, and getCellValue runs it
        // through extractValue again.
        Object value = getRowValue(rowIndex);
        return getCellValue(rowIndex, columnIndex, value);
    }

    public TableView getOwner() {
        return owner;
    }

    protected SearchCriteria getSearchSettings() {
        return owner.getTableActions().getSearchCriteria();
    }

    protected boolean shouldFireUpdates() {
        return true;
    }

    protected TableColumn createTableColumn(int c) {
        // The minimum width comes from the header width, the maximum is set only when positive,
        // and both width and preferred width come from the definition. The definition's class
        // becomes the identifier that getTableColumn looks up, so a lookup by class finds the
        // first column of that class.
        TableColumn column = new TableColumn(c);
        column.setMinWidth(getMinWidth(c));
        int maxWidth = getMaxWidth(c);
        if (maxWidth > 0) {
            column.setMaxWidth(maxWidth);
        }
        int preferredWidth = getPreferredWidth(c);
        column.setWidth(preferredWidth);
        column.setPreferredWidth(preferredWidth);
        TableCellRenderer cellRenderer = getCellRenderer(c);
        if (cellRenderer != null) {
            column.setCellRenderer(cellRenderer);
        }
        column.setIdentifier(columns.get(c).getClass());
        return column;
    }

    public javax.swing.table.TableColumn getTableColumn(ColumnDefinition<T> column) {
        if (usesTreeTable()) {
            AbstractTreeTableView<?, ?> treeTableView = (AbstractTreeTableView<?, ?>) getOwner();
            JTable table = treeTableView.getTable2();
            return table.getColumn(column.getClass());
        } else {
            TableView<?, ?> tableView = getOwner();
            return tableView.getTable().getColumn(column.getClass());
        }
    }

    public QuickSearchTreeTable.SearchColumn[] getRendererSpecs() {
        // Built lazily; only string columns whose renderer, wrapped or not, is a
        // HighlightCellRenderer become search columns.
        if (rendererCache == null) {
            List<QuickSearchTreeTable.SearchColumn> specs = new ArrayList<>();
            for (ColumnDefinition<T> column : columns) {
                if (column.isString()) {
                    TableCellRenderer cellRenderer = getCellRenderer(column.getIndex());
                    if (cellRenderer instanceof HighlightCellRenderer) {
                        HighlightCellRenderer highlightCellRenderer = (HighlightCellRenderer) cellRenderer;
                        specs.add(new QuickSearchTreeTable.SearchColumn(highlightCellRenderer, column.getIndex()));
                    }
                }
            }
            rendererCache = specs.toArray(new QuickSearchTreeTable.SearchColumn[specs.size()]);
        }
        return rendererCache;
    }

    public Object getRow(int row) {
        return rows.get(row);
    }

    public ArrayList<?> getRows() {
        return rows;
    }

    private void sortRows(ArrayList<?> newRows) {
        // Without an owner menu, rows keep their incoming order.
        if (owner.hasMenu())
            newRows.sort(comparator);
    }

    public int getColumnWeight(int col) {
        ColumnDefinition<T> column = columns.get(col);
        return column.getSpan();
    }

    /**
     * Formats a row through the default column, or falls back to toString when there is no default
     * column.
     */
    public String formatRow(Object row) {
        ColumnDefinition<T> c = findDefaultColumn();
        if (c != null) {
            return c.getDisplayText(extractValue(row), getOwner().getTable());
        } else {
            return row.toString();
        }
    }

    /**
     * The first filterable column wins outright. Otherwise the STRING column with the largest
     * default width is chosen, and ties go to the earlier column. A column whose default width is
     * 0 or less is never chosen in this pass.
     */
    protected ColumnDefinition<T> findDefaultColumn() {
        int bestWidth = 0;
        ColumnDefinition<T> result = null;
        for (ColumnDefinition<T> column : columns) {
            if (column.isFilterable()) {
                return column;
            }
        }
        for (ColumnDefinition<T> column : columns) {
            if (column.getType() == ColumnType.STRING) {
                if (column.getDefaultWidth() > bestWidth) {
                    bestWidth = column.getDefaultWidth();
                    result = column;
                }
            }
        }
        return result;
    }

    /**
     * Compares by the sort column and negates the result for descending order, so a result of 3
     * becomes -3. When that column ties, the tie-break column decides, and its result is returned
     * without the direction factor, so tied rows keep the same order in both directions.
     */
    private class RowComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            T v1 = extractValue(o1);
            T v2 = extractValue(o2);
            int sortColumn = getSortColumn();

            if (sortColumn < 0) return 0;
            int result = getColumn2(sortColumn).compare(v1, v2);
            if (result == 0 && totalColumn != null) {
                return totalColumn.compare(v1, v2);
            }
            return (isSortAscending() ? 1 : -1) * result;
        }
    }

    protected boolean usesTreeTable() {
        return false;
    }

    /**
     * Before a string cell's value is read, its column definition gets the current search style
     * for the matched row and no style for any other row. The definition is shared by all rows, so
     * this step has to run on every call, just before getValue.
     */
    public Object getCellValue(int rowIndex, int columnIndex, Object rawValue) {
        ColumnDefinition<T> column = getColumn2(columnIndex);
        if (column.isString()) {
            if (rowIndex == selectedRow) {
                column.applyStyle(getSearchSettings());
            } else {
                column.applyStyle((SearchCriteria) null);
            }
        }

        return column.getValue(extractValue(rawValue));
    }

    public CellSpan getCellSpanAt(int row, int column) {
        return null;
    }

    public boolean isCellSpanOn() {
        return false;
    }

    public void onDataChanged() {
    }
}
