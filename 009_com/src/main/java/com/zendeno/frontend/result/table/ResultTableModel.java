/*
 * Swing table model that keeps every supplied row plus a visible list derived from it, sorts rows
 * by one chosen column, tracks a quick-search selected row and feeds a total line. reloadColumns
 * gets the columns from buildColumns and sets their indexes, the default sort column and a
 * secondary sort column. initialize then builds the comparator and one SortAction per column, so
 * the columns must exist first. setRows sorts the incoming list in place under the lock, stores
 * it, and applyRows derives visibleRows through getRowList, recomputes totals, fires change events
 * and repaints the total line. Sort choices arrive through isOptionSelected, which updates sort
 * state and re-sorts through setRows.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.CellRenderers;
import com.welneria.framework.gui.header.ColumnTextProvider;
import com.welneria.framework.gui.header.HeaderRenderer;
import com.welneria.framework.gui.header.SortableModel;
import com.welneria.framework.gui.table.BaseCellRenderer;
import com.welneria.framework.gui.table.BaseTreeTable;
import com.welneria.framework.gui.table.QuickSearchManager;
import com.welneria.framework.gui.table.QuickSearchState;
import com.welneria.framework.gui.table.QuickSearchType;
import com.welneria.framework.gui.table.TextRenderer;
import com.welneria.framework.util.StringUtils;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.core.Messages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.stacktrace.SortOptionsProvider;
import com.zendeno.frontend.core.result.detail.CellValue;
import com.zendeno.frontend.core.result.detail.CellValueItem;
import com.zendeno.frontend.core.result.sort.SortAction;
import com.zendeno.frontend.view.renderer.label.LabelRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Row objects are of type T, and every cell is produced by a Column<T>, so per-cell calls resolve
 * the column by index through getColumn2.
 */
public abstract class ResultTableModel<T> extends AbstractTableModel
implements ColumnTextProvider, SortableModel, SpanModel, SortOptionsProvider {
    /**
     * Rows last passed to setRows, kept in sorted order; a null argument to setRows re-sorts and
     * re-applies this list.
     */
    private List<? extends T> allRows = new ArrayList<>();
    /**
     * Rows the table shows, replaced only by applyRows or clearRows; getRow, getRowCount, quick
     * search and selectedRow all index into this list.
     */
    private List<? extends T> visibleRows = new ArrayList<>();
    /**
     * Index of the quick-search selection in visibleRows, -1 when none; setRows remaps it after
     * re-sorting by finding the same row again with equals.
     */
    private int selectedRow = -1;
    private ResultView view;

    /**
     * One SortAction per column index, rebuilt by initialize and rebuildColumns and renamed by
     * updateSortActionNames.
     */
    private List<SortAction> columnActions; // descriptors for the sort options

    /**
     * When this is -1, RowComparator treats all rows as equal, so the order is left unchanged.
     */
    private int sortColumn = -1; // no sort column by default
    private boolean sortAscending = false;
    private Comparator<T> sortComparator;

    /**
     * Guards the row lists and sort state; setRows, applyRows, clearRows and isOptionSelected
     * synchronize on it, and getLock hands it out so callers can do the same.
     */
    private final Object lock = new Object();

    /**
     * True while setRows runs and reset in its finally block; setUpdating can also set it from
     * outside.
     */
    private boolean updating;

    private List<Column<T>> columns;
    /**
     * Built on the first getRowRenderers call and returned as is afterwards.
     */
    private BaseTreeTable.RendererColumn[] cachedRenderers;
    /**
     * DelegatingRenderer wrappers keyed by column index, used only in tree mode; reloadColumns
     * clears them because the same index may then refer to a different column.
     */
    private Map<Integer, TextRenderer> rendererCache = new HashMap<>();
    /**
     * Tie-breaker for RowComparator: the last filterable column that reloadColumns saw.
     */
    private Column<T> secondarySortColumn;
    /**
     * Set while isOptionSelected offers a choice to the tree panel, so that if the call comes back
     * here it goes straight to sorting.
     */
    private boolean delegating;

    /**
     * Subclasses that make isInitOnConstruct return false must call initialize later themselves;
     * until then columns is null.
     */
    public ResultTableModel(ResultView view) {
        this.view = view;
        if (isInitOnConstruct()) {
            initialize();
        }
    }

    protected boolean isInitOnConstruct() {
        return true;
    }

    /**
     * Order matters: the comparator and the sort actions both read columns, and
     * buildColumnDescriptors calls getColumnCount, which needs a non-null column list.
     */
    protected void initialize() {
        reloadColumns();
        sortComparator = createSortComparator();
        columnActions = buildColumnDescriptors();
    }

    protected List<? extends T> getSourceRows() {
        return allRows;
    }

    @Override
    public String getColumnTooltip(int column) {
        return getColumn2(column).getTooltip();
    }

    public List<Column<T>> getColumns() {
        return columns;
    }

    /**
     * Bounds-checked lookup. For example, with three columns, index 3 throws
     * IllegalArgumentException with the message "column 3, max 3".
     */
    public Column<T> getColumn2(int column) {
        if (column >= 0 && column < columns.size()) {
            return columns.get(column);
        }
        else {
            throw new IllegalArgumentException("column " + column + ", max " + columns.size());
        }
    }

    /**
     * Returns the first column whose class is cls or a subclass of it, already cast, or null when
     * none matches.
     */
    public <U extends Column<T>> U findColumn(Class<U> cls) {
        for (Column<T> col: columns) {
            if (cls.isAssignableFrom(col.getClass()))
                return cls.cast(col);
        }
        return null;
    }

    /**
     * Untyped variant of findColumn with the same first-match and null-on-miss behaviour.
     */
    public Column<?> findColumnOfType(Class<?> fullClass) {
        for (Column<T> col: columns) {
            if (fullClass.isAssignableFrom(col.getClass()))
                return col;
        }
        return null;
    }

    /**
     * Numbers the fresh columns 0..n-1 and derives sort defaults. Each sortable column overwrites
     * the sort column, so the last sortable one becomes active with its default direction, and the
     * last filterable one becomes the secondary sort column.
     */
    public void reloadColumns() {
        List<Column<T>> cols = new ArrayList<>();
        buildColumns(cols);
        columns = cols;
        int i = 0;
        for (Column<T> col: cols) {
            col.setIndex(i++);
            if (col.isSortable()) {
                setSortColumn(col.getIndex());
                setSortAscending(isAscendingByDefault(col.getIndex()));
            }
            if (col.isFilterable()) {
                secondarySortColumn = col;
            }
        }

        // Cached wrappers are keyed by column index, so they are dropped whenever the column list
        // is rebuilt.
        if (rendererCache != null) {
            rendererCache.clear();
        }
    }

    /**
     * Hook for subclasses to append their columns in display order; the default adds none, which
     * leaves an empty column list.
     */
    protected void buildColumns(List<Column<T>> cols) {}

    /**
     * Lets a rebuild reuse the existing column instance of the same class, copying over only the
     * new key and label, so any other state in the old object survives. A column class not yet
     * present is returned unchanged.
     */
    protected Column<T> mergeColumn(Column<T> col) {
        if (columns != null) {
            for (Column<T> c : columns) {
                if (c.getClass() == col.getClass()) {
                    c.setKey(col.getKey());
                    c.setLabel(col.getLabel());
                    return c;
                }
            }
        }
        return col; // a new column type
    }

    /**
     * Rebuilds the columns, reinstalls TableColumns on whichever JTable shows this model (the tree
     * panel's table in tree mode, otherwise the view's table), and then notifies the view.
     */
    public void refresh() {
        reloadColumns();
        if (isOwnerTree()) {
            setupColumns(((AbstractTreeTablePanel)getOwner()).getTable());
        }
        else {
            setupColumns(this.view.asTable());
        }
        this.view.onDataChanged();
    }

    /**
     * Value for the total line: the searchable column shows a row-count label, columns with a
     * calculation mode show their accumulated total, and other columns show null.
     */
    public Object getSummaryValue(int column) {
        Column<T> col = getColumn2(column);
        if (col.isSearchable()) {
            // The cutoff variant uses different message keys for the same visible row count.
            return isCutoff() ? getCutoffRowCountLabel() : getRowCountLabel();
        }
        else if (col.getCalculationMode() != Column.CalculationMode.NONE) {
            return col.getTotal();
        }
        return null;
    }

    private String getRowCountLabel() {
        int count = getRowCount();
        // The wording switches when any column carries totals, so the label reads as a total over
        // that many rows.
        if (hasTotals()) {
            return Messages.getMessage("total.from.rows", count);
        }
        else {
            return Messages.getMessage("row.count.label", count);
        }
    }

    private String getCutoffRowCountLabel() {
        int count = getRowCount();
        if (hasTotals()) {
            return Messages.getMessage("cutoff.total.from.rows", count);
        }
        else {
            return Messages.getMessage("cutoff.row.count.label", count);
        }
    }

    /**
     * Subclasses return true when the row list was truncated; here that only changes the summary
     * text.
     */
    public boolean isCutoff() {
        return false;
    }

    private boolean hasTotals() {
        for (Column<T> col: columns) {
            if (col.getCalculationMode() != Column.CalculationMode.NONE)
                return true;
        }
        return false;
    }

    /**
     * Index of the first searchable column, or 0 when no column is searchable.
     */
    public int getKeyColumnIndex() {
        for (Column<T> col: columns) {
            if (col.isSearchable())
                return col.getIndex();
        }
        return 0;
    }

    public Object getLock() {
        return lock;
    }

    @Override
    public int getRowCount() {
        return visibleRows.size();
    }

    /**
     * The action index equals the column index, which updateSortIndicators relies on; each name is
     * built from the decapitalized column label through the message bundle.
     */
    public List<SortAction> buildColumnDescriptors() {
        int colCount = getColumnCount();
        List<SortAction> cd = new ArrayList<>();

        for (int i = 0; i < colCount; i++) {
            SortAction od = new SortAction(self(), getSortActionName(i), i);
            cd.add(od);
        }
        return cd;
    }

    /**
     * Passed to each SortAction as the model it acts on; subclasses can supply a different
     * instance.
     */
    protected ResultTableModel<T> self() {
        return this;
    }

    /**
     * Re-reads the labels, for example after mergeColumn changed them; columnActions must still
     * hold one entry per column index.
     */
    public void updateSortActionNames() {
        for (int i = 0; i < columnActions.size(); i++) {
            columnActions.get(i).putValue(Action.NAME, getSortActionName(i));
        }
    }

    private String getSortActionName(int i) {
        return Messages.getMessage("sort.by.0.action", StringUtils.decapitalize(getColumnLabel(i)));
    }

    protected String getColumnLabel(int i) {
        return getColumn2(i).getLabel();
    }

    /**
     * A null list means re-sort the current allRows. The given list is sorted in place and kept by
     * reference as allRows. If the previously selected row is gone afterwards, or nothing was
     * selected, the quick search is cleared.
     */
    public void setRows(List<? extends T> rows) {
        synchronized (lock) {
            try {
                updating = true;
                if (rows == null) {
                    rows = allRows;
                }
                // The selected row must be read before applyRows replaces visibleRows, because
                // selectedRow indexes the old list.
                T currentRow = null;
                if (selectedRow > -1) {
                    currentRow = getRow(selectedRow);
                }
                sortRows(rows);
                allRows = rows; // keep all rows for later updates
                applyRows();

                if (currentRow != null) {
                    // Example: the row at index 4 moves to index 1 after the direction flips, so
                    // selectedRow becomes 1 and that row is scrolled into view and selected.
                    selectedRow = indexOfRow(currentRow);
                    if (selectedRow > -1) {
                        scrollToRow(selectedRow);
                    }
                    else {
                        clearQuickSearch();
                    }
                }
                else {
                    clearQuickSearch();
                }
            }
            finally {
                updating = false;
            }
        }
    }

    /**
     * For -1 nothing scrolls; the quick-search manager shows its not-found state instead.
     */
    public void scrollToRow(int index) {
        JTable table = view.asTable();

        if (index > -1) {
            table.scrollRectToVisible(table.getCellRect(index, 0, true));
            table.getSelectionModel().setSelectionInterval(index, index);
        }
        else {
            view.getQuickSearchManager().showNotFound();
        }
    }

    private void clearQuickSearch() {
        QuickSearchManager manager = view.getQuickSearchManager();
        if (manager != null) {
            manager.clear(); // if the row to select is not available, we clear the quick search
        }
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * visibleRows comes from getRowList, which returns all rows unless a subclass filters them.
     * Totals are then recomputed over the visible rows only, and a full data change fires unless
     * shouldFireTableChanges returns false; the total line is repainted either way.
     */
    public void applyRows() {
        synchronized (getLock()) {
            visibleRows = getRowList();
            updateTotals(visibleRows);
            if (shouldFireTableChanges())
                fireTableDataChanged();
            view.repaintTotalLine();
        }
    }

    /**
     * Does nothing when the owner has no total-line table. Otherwise each CALCULATE column is
     * reset and then fed every visible row in order; columns in other modes keep their current
     * totals.
     */
    protected void updateTotals(List<? extends T> visibleRows) {
        if (getOwner().hasTotalLineTable()) {
            for (Column<T> col: columns) {
                if (col.getCalculationMode() == Column.CalculationMode.CALCULATE) {
                    col.resetTotal();
                }
            }
            for (T row: visibleRows) {
                for (Column<T> col: columns) {
                    if (col.getCalculationMode() == Column.CalculationMode.CALCULATE) {
                        col.accumulate(row);
                    }
                }
            }
        }
    }

    /**
     * Fires the deletion for the old visible range before swapping in empty lists; with 10 rows
     * that is rowsDeleted(0, 9), and no event fires when the list is already empty.
     */
    public void clearRows() {
        synchronized (lock) {
            int lastRow = visibleRows.size();
            if (lastRow > 0) {
                fireTableRowsDeleted(0, lastRow -1);
            }
            allRows = new ArrayList<T>();
            visibleRows = new ArrayList<T>();
            view.repaintTotalLine();
        }
    }

    /**
     * The row argument is a column index, the sort option being chosen. In a tree panel whose rows
     * model is this one, the choice is first offered to expandRowAt. Otherwise collapsible tables
     * are collapsed and the sort state is updated: ctrl on the current column flips the direction,
     * and any other choice selects that column with its default direction.
     */
    @Override
    public boolean isOptionSelected(int row, boolean ctrl) {
        if (view instanceof AbstractTreeTablePanel && !delegating) {
            delegating = true;
            try {
                AbstractTreeTablePanel treePanel = (AbstractTreeTablePanel)view;
                if (treePanel.getRowsModel() == this &&
                    treePanel.expandRowAt(row, ctrl)) {
                    return true;
                }
            } finally {
                delegating = false;
            }
        }

        JTable table = view.asTable();

        if (table instanceof CollapsibleTable) {
            ((CollapsibleTable) table).collapseAllRows();
        }
        synchronized (lock) {
            int oldSortColumn = sortColumn;
            boolean oldSortAscending = sortAscending;
            if (isSortable()) {
                if (row > -1) {
                    if (ctrl && sortColumn == row) {
                        sortAscending = !sortAscending;
                    }
                    else {
                        sortColumn = row;
                        sortAscending = isAscendingByDefault(row);
                    }
                }
            }

            // Only a real change re-sorts. allRows is copied so that setRows sorts a new list, and
            // the re-sort is skipped when the session says it is not needed, but the view and
            // header are told about the new order anyway. The result reports whether the order
            // changed.
            if (sortColumn != oldSortColumn || sortAscending != oldSortAscending) {
                if (view.getSession().needsResort()) {
                    setRows(new ArrayList<>(allRows));
                }
                view.sortOrderChanged();
                table.getTableHeader().repaint();
                return true;
            }

            return false;
        }
    }

    /**
     * Determines whether the given column should be sorted in ascending or descending order by default.
     * @param columnIndex the column index to check
     * @return true if the default order is ascending
     */
    protected boolean isAscendingByDefault(int columnIndex) {
        // With no columns there is nothing to inspect, so the default is descending.
        if (columns == null)
            return false;
        Column<T> col = getColumn2(columnIndex);
        // An explicit format on the column decides. Without one, label and string renderers sort
        // ascending and every other renderer sorts descending.
        SortDirection sortDirection = col.getFormat();
        if (sortDirection != null) {
            return sortDirection == SortDirection.ASCENDING;
        }

        TableCellRenderer renderer = col.getRenderer();

        return (renderer instanceof LabelRenderer ||
                renderer instanceof CellRenderers.StringRenderer);
    }

    /**
     * The selected sort option is the sort column index, -1 when none.
     */
    @Override
    public int getSelectedIndex() {
        return sortColumn;
    }

    /**
     * Ignored when the model is not sortable, so reloadColumns then leaves sortColumn unchanged.
     */
    public void setSortColumn(int sortColumn) {
        if (isSortable()) {
            this.sortColumn = sortColumn;
        }
    }

    @Override
    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    /**
     * Linear scan of visibleRows using equals, so rows need a meaningful equals for the selection
     * to survive a re-sort.
     */
    public int indexOfRow(T row) {
        int size = getRowCount();
        for (int i = 0; i < size; i++) {
            T r = getRow(i);
            if (r.equals(row)) {
                return i;
            }
        }
        return -1; // default implementation tests with equals(), override if different
    }

    /**
     * Starts at row 0 when nothing is selected. Otherwise it starts at the selected row, moved one
     * forward for NEXT, or one back for PREVIOUS, which also reverses the scan down to row 0.
     * Example: with 10 rows and row 7 selected, NEXT scans 8 to 9 and PREVIOUS scans 6 down to 0.
     */
    public int quickSearch(QuickSearchState state, QuickSearchType type) {
        int startRow = 0;
        int numRows = getRowCount();
        int end = numRows;

        if (numRows == 0) return -1;
        if (selectedRow > -1) {
            startRow = selectedRow;
            if (type == QuickSearchType.QUICKSEARCH_NEXT && startRow < numRows -1) {
                startRow++;
            }
            else if (type == QuickSearchType.QUICKSEARCH_PREVIOUS && startRow > 0) {
                startRow--;
                end = 0;
            }
        }

        boolean found = searchRange(state, startRow, end);

        // A NORMAL search that misses wraps around and scans the rows before the start.
        if (!found && type == QuickSearchType.QUICKSEARCH_NORMAL && startRow > 0) {
            found = searchRange(state, 0, startRow);
        }

        // A NORMAL miss returns -1. Any other outcome scrolls to selectedRow and returns it; for a
        // missed NEXT or PREVIOUS that is the unchanged selection, and with no selection
        // scrollToRow(-1) shows not-found.
        if (!found && type == QuickSearchType.QUICKSEARCH_NORMAL) {
            return -1;
        }
        else {
            scrollToRow(selectedRow);
        }

        return selectedRow;
    }

    /**
     * Check the given range for rows matching the quick search parameter.
     */
    public boolean searchRange(QuickSearchState state, int start, int end) {
        // Scans forward when end > start, with end exclusive, and backward otherwise, with end
        // inclusive. A hit moves selectedRow and repaints both the old and the new row; a miss
        // repaints the current selected row.
        int priorRow = selectedRow;
        int inc = end > start ? 1 : -1;
        for (int i = start; inc > 0 ? i < end : i >= end; i = i + inc) {
            T rowValue = getRow(i);
            if (matchesQuickSearch(rowValue, state)) {
                selectedRow = i;
                if (priorRow > -1)
                    fireTableRowsUpdated(priorRow,priorRow);
                fireTableRowsUpdated(selectedRow,selectedRow);
                return true;
            }
        }
        if (selectedRow > -1)
            fireTableRowsUpdated(selectedRow,selectedRow);
        return false;
    }

    /**
     * Check if the row matches the quicksearch string and state.
     */
    protected boolean matchesQuickSearch(T row, QuickSearchState state) {
        // Only numeric-type columns take part, and a row matches when any one of them matches the
        // state.
        for (Column<T> ac: columns) {
            if (ac.isNumericType()) {
                if (ac.matchesFilter(row, state)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The old row is repainted so getCellValue renders it again without the quick-search state.
     */
    public void clearSelection() {
        if (selectedRow > -1) {
            int priorRow = selectedRow;
            selectedRow = -1;
            fireTableRowsUpdated(priorRow, priorRow);
        }
    }

    /**
     * A fresh column model discards every existing TableColumn before one is added per model
     * column. The header's default renderer must be a HeaderRenderer, or the cast throws.
     */
    public void setupColumns(JTable table) {
        table.setColumnModel(new DefaultTableColumnModel());
        int count = getColumnCount();
        for (int i = 0; i < count; i++) {
            TableColumn col = createTableColumn(i);
            addColumnTo(table, col);
        }

        HeaderRenderer headerRenderer = (HeaderRenderer)table.getTableHeader().getDefaultRenderer();
        headerRenderer.refresh();
    }

    protected void addColumnTo(JTable table, TableColumn col) {
        // Overridable so subclasses can control how each column is attached to the table.
        table.addColumn(col);
    }

    /**
    * @return the rows to show
    */
    public List<? extends T> getRowList() {
        // Default shows every row; subclasses override this to filter, and applyRows stores the
        // result as visibleRows.
        return allRows;
    }

    /**
     * @return the rowComparator that sorts our results
     */
    protected Comparator<T> createSortComparator() {
        // Compares by whatever the sort column is at compare time, so changing the sort column
        // needs no new comparator.
        return new RowComparator();
    }

    @Override
    public int getOptionCount() {
        return 0;
    }

    /**
     * Returns the default width for a column.
     */
    protected int getColumnWidth(int column) {
        return getColumn2(column).getPreferredWidth();
    }

    /**
    * Returns the minimum width for a table column.
    */
    protected int getMinColumnWidth(int column) {
        return getColumn2(column).getMinWidth();
    }

    /**
     * Retuns the maximum allowed width for a table column. Returns 0 if no maximum width.
     */
    protected int getMaxColumnWidth(int column) {
        return getColumn2(column).getMaxWidth();
    }

    /**
    * Returns the renderer used by a column.
    */
    protected TableCellRenderer getCellRenderer(int column) {
        final TableCellRenderer renderer = getColumn2(column).getRenderer();
        if (isOwnerTree()) {
            // In tree mode the renderer is wrapped once per column index and cached until the
            // columns reload; the cast requires every column renderer to be a BaseCellRenderer
            // there.
            return rendererCache.computeIfAbsent(column, key -> new DelegatingRenderer((BaseCellRenderer)renderer));
        } else {
            return renderer;
        }
    }

    /**
    * Returns the name of a column.
    */
    @Override
    public String getColumnName(int column) {
        // Uses the column's key, decapitalized, while sort action names use the label.
        return StringUtils.decapitalize(getColumn2(column).getKey());
    }

    /**
    * Returns the number of columns.
    */
    @Override
    public int getColumnCount() {
        return columns.size();
    }

    /**
    * Returns the value for a table cell.
    * @param row the row number of the cell.
    * @param column the column number of the cell.
    * @return the value.
    */
    @Override
    public Object getValueAt(int row, int column) {
        // The row index refers to visibleRows.
        T rowValue = getRow(row);
        return getCellValue(row, column, rowValue);
    }

    /**
     * @return the owner
     */
    public ResultView getOwner() {
        return view;
    }

    /**
     * Give derived implementations access to the current quicksearch state.
     * @return the current quicksearch state
     */
    protected QuickSearchState getQuickSearchState() {
        return view.getQuickSearchManager().getState();
    }

    protected boolean shouldFireTableChanges() {
        return true;
    }

    @SuppressWarnings("rawtypes")
    protected TableColumn createTableColumn(int i) {
        // Model index i fixes which data the column shows. A max width of 0 or less leaves the
        // width unlimited, and the width and preferred width both start at the column's preferred
        // width.
        TableColumn col = new TableColumn(i);
        col.setMinWidth(getMinColumnWidth(i));
        int maxColumnWidth = getMaxColumnWidth(i);
        if (maxColumnWidth > 0) {
            col.setMaxWidth(maxColumnWidth);
        }
        int width = getColumnWidth(i);
        col.setWidth(width);
        col.setPreferredWidth(width);

        TableCellRenderer renderer = getCellRenderer(i);
        if (renderer != null) {
            col.setCellRenderer(renderer);
        }

        // The column's class serves as identifier, which is how tableColumnFor finds this
        // TableColumn again.
        col.setIdentifier(columns.get(i).getClass());

        return col;
    }

    /**
     * Looks the TableColumn up by the column class set as identifier in createTableColumn, on the
     * tree table or on the plain table.
     */
    public TableColumn tableColumnFor(Column<T> col) {
        if (isOwnerTree()) {
            return ((AbstractTreeTablePanel) getOwner()).getTable().getColumn(col.getClass());
        }
        return getOwner().asTable().getColumn(col.getClass());
    }

    /**
     * Return an integral list of all renderers that are used for numeric display.
     *
     * @return an integral list of all renderers that are used for numeric display
     */
    public BaseTreeTable.RendererColumn[] getRowRenderers() {
        // Pairs each numeric-type column whose renderer is a TextRenderer with its column index;
        // computed once, then the same array is returned.
        if (cachedRenderers == null) {
            List<BaseTreeTable.RendererColumn> renderers = new ArrayList<>();

            for (Column<T> col: columns) {
                if (col.isNumericType()) {
                    TableCellRenderer r = getCellRenderer(col.getIndex());
                    if (r instanceof TextRenderer) {
                        renderers.add(new BaseTreeTable.RendererColumn((TextRenderer) r, col.getIndex()));
                    }
                }
            }
            cachedRenderers = renderers.toArray(new BaseTreeTable.RendererColumn[0]);
        }
        return cachedRenderers;
    }

    public T getRow(int row) {
        return visibleRows.get(row);
    }

    public List<? extends T> getVisibleRows() {
        return visibleRows;
    }

    /**
     * Sorts the caller's list in place with the comparator from initialize; unsortable models keep
     * the given order.
     */
    private void sortRows(List<? extends T> rows) {
        if (isSortable()) {
            rows.sort(sortComparator);
        }
    }

    // Default comparator that compares rows by the current sort column.
    // If column comparison returns "equal", the secondary sort column decides.
    // Derived classes may override to specify their hierarchy and comparison logic.
    private class RowComparator implements Comparator<T> {
        @Override
        public int compare(T a, T b) {
            // Reads the sort column and direction on every comparison. Ties on the sort column are
            // decided by the secondary column; otherwise the result is negated for descending, so
            // cmp 1 stays 1 ascending and becomes -1 descending.
            int selectedIndex = getSelectedIndex();
            if (selectedIndex < 0) {
                return 0;
            }
            Column<T> col = getColumn2(selectedIndex);
            int cmp = col.compare(a,b);
            if (cmp == 0 && secondarySortColumn != null) {
                return secondarySortColumn.compare(a, b);
            }
            else {
                return (isSortAscending() ? 1 : -1) * cmp;
            }
        }
    }

    public int getColumnLevel(int column) {
        return columns.get(column).getLevel();
    }

    /**
     * Detail for one row: its toString when there are no detail columns, otherwise one key and
     * text item per detail column, with the text rendered against the owner's table.
     */
    public CellValue getRowDetail(T row) {
        List<Column<T>> detailColumns = getDetailColumns();
        if (detailColumns.isEmpty()) {
            return new CellValue(row.toString());
        }
        List<CellValueItem> items = new ArrayList<>();
        for (Column<T> col: detailColumns) {
            if (col != null) {
                items.add(new CellValueItem(col.getKey(), col.getCellText(row, getOwner().asTable())));
            }
        }
        return new CellValue(items);
    }

    protected List<Column<T>> getDetailColumns() {
        List<Column<T>> cols = new ArrayList<>();

        // Picks all frozen columns if there are any. Otherwise it picks the single STRING column
        // with the largest default width, the first one winning ties; a width of 0 never
        // qualifies, so the result can be empty.
        int maxWidth = 0;
        Column<T> widest = null;

        for (Column<T> col: columns) {
            if (col.isFrozen()) {
                cols.add(col);
            }
        }

        if (cols.isEmpty()) {
            for (Column<T> col: columns) {
                if (col.getType() == ColumnType.STRING && col.getDefaultWidth() > maxWidth) {
                    maxWidth = col.getDefaultWidth();
                    widest = col;
                }
            }
            if (widest != null) {
                cols.add(widest);
            }
        }

        return cols;
    }

    protected boolean isOwnerTree() {
        return false;
    }

    /**
     * @param row the row number of the cell
     * @param column the column number of the cell
     * @param rowValue the row object
     * @return the cell value
     */
    public Object getCellValue(int row, int column, T rowValue) {
        Column<T> col = getColumn2(column);
        // Numeric columns get their renderer configured per cell: with the quick-search state for
        // the selected row and with null for every other row.
        if (col.isNumericType()) {
            if (row == selectedRow) {
                col.configureRenderer(getQuickSearchState());
            }
            else {
                col.configureRenderer((QuickSearchState) null);
            }
        }
        return col.getValue(rowValue);
    }

    /**
     * Cell spanning is off by default; subclasses override this and isCellSpanOn together to merge
     * cells.
     */
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        return null;
    }

    public boolean isCellSpanOn() {
        return false;
    }

    /**
     * Hook for derived classes.
     */
    public void onReset() {
        // default. override.
    }

    /**
     * Calls refresh only on columns that implement RefreshableColumn.
     */
    public void resetColumnStates() {
        for (Column<T> col: getColumns()) {
            if (col instanceof RefreshableColumn) {
                ((RefreshableColumn)col).refresh();
            }
        }
    }

    public boolean isSortable() {
        return true;
    }

    @Override
    public List<SortAction> getOptions() {
        return columnActions;
    }

    /**
     * Marks the action for the current sort column with the sort direction and deselects the rest;
     * with sort column -1 every action is deselected.
     */
    public void updateSortIndicators() {
        int colidx = getSelectedIndex();
        for (SortAction desc: columnActions) {
            if (desc.getIndex() == colidx) {
                desc.setSelected(sortAscending);
            }
            else {
                desc.deselect();
            }
        }
    }

    /**
     * Reinstalls the table columns and new sort actions for the current columns on the view's
     * table, then tells the view the sort order changed.
     */
    public void rebuildColumns() {
        setupColumns(view.asTable());
        columnActions = buildColumnDescriptors();
        view.sortOrderChanged();
    }
}
