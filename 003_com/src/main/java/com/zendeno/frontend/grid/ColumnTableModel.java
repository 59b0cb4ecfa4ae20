/*
 * Adapts a list of rows of type T to a Swing table through a list of column definitions, which
 * supply each cell's value, comparison, widths, renderer, editor, search matching and summary
 * totals. Subclasses add columns in collectColumns, and the constructor then builds the columns,
 * the row comparator and one sort action per column. New data arrives through setSourceRows, which
 * sorts under the shared lock, swaps the source list, recomputes visible rows and totals, fires a
 * data-changed event and restores the quick-search match. Sorting, quick search and column-model
 * rebuilding all call back into the owner, which supplies the JTable, quick-search manager and
 * view settings. An optional total line is counted as one extra row after the visible rows.
 */
package com.zendeno.frontend.grid;

import com.welneria.framework.gui.Renderers;
import com.welneria.framework.gui.UiScale;
import com.welneria.framework.gui.quicksearch.HighlightingRenderer;
import com.welneria.framework.gui.quicksearch.QuickSearchHighlighter;
import com.welneria.framework.gui.quicksearch.QuickSearchManager;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.QuickSearchQuery;
import com.welneria.framework.gui.quicksearch.SearchableRenderer;
import com.welneria.framework.gui.table.FooterTableModel;
import com.welneria.framework.gui.table.SortableTableModel;
import com.welneria.framework.gui.table.TableHeaderRenderer;
import com.welneria.framework.util.StringUtil;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.ui.table.render.SortHeaderRenderer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ExportHost;
import com.zendeno.frontend.export.action.FormatAction;
import com.zendeno.frontend.windows.export.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class ColumnTableModel<T> extends AbstractTableModel implements SortableTableModel, FooterTableModel, SpanModel, ExportHost {

    /**
     * Last list passed to setSourceRows, already sorted in place; visibleRows is derived from it
     * by fetchSourceRows, which by default returns this same list.
     */
    private List<? extends T> sourceRows = new ArrayList<>();
    private List<? extends T> visibleRows = new ArrayList<>();
    /**
     * Model index of the current quick-search match, or -1 for none; getCellValue passes the query
     * only to cells in this row, and setSourceRows finds the matched object again after the data
     * changes.
     */
    private int searchRow = -1;
    private ModelOwner owner;
    private List<FormatAction> sortActions;

    /**
     * Column index used by the row comparator, with -1 meaning unsorted; sortByColumn changes it,
     * and so does a default-sort column during rebuildColumns.
     */
    private int sortColumn = -1;
    private boolean sortAscending = false;

    private Comparator<T> rowComparator;

    /**
     * Guards swaps of the row lists and the sort state. updateVisibleRows takes it through
     * getLock, and because Java monitors are reentrant this works when setSourceRows already holds
     * it.
     */
    private final Object lock = new Object();

    /**
     * Set to true while setSourceRows runs and reset in its finally block, even when that method
     * throws.
     */
    private boolean updating;

    private List<ColumnDefinition<T>> columns;

    /**
     * Built on the first call of getHighlightEntries and kept after that.
     */
    private QuickSearchHighlighter.Entry[] highlightEntries;

    /**
     * Renderer wrappers cached by column index, used only when isTableViewBased is true.
     */
    private Map<Integer, HighlightingRenderer> wrappedRenderers = new HashMap<>();

    /**
     * Consulted when the sort column compares two rows as equal; when several columns are flagged,
     * the last one in rebuildColumns wins.
     */
    private ColumnDefinition<T> tieBreakerColumn;
    /**
     * True while sortByColumn hands the sort to the owning panel, so a call from the panel back
     * into this model sorts locally instead of delegating again.
     */
    private boolean delegatingSort;

    /**
     * Row count supplied from outside, or null when not known; while it is null, getTotalRowCount
     * falls back to getRowCount.
     */
    private Long totalCount;

    /**
     * Because initialize runs inside this constructor, an overridden collectColumns executes
     * before the subclass's own field initializers. If needsInit returns false, columns stay null
     * until initialize is called, and getColumnCount would throw NullPointerException.
     */
    public ColumnTableModel(ModelOwner owner) {
        this.owner = owner;
        if (needsInit()) {
            initialize();
        }
    }

    protected boolean needsInit() {
        return true;
    }

    /**
     * The order matters: createSortActions counts the columns and names each action from a column
     * title, so the columns must exist first.
     */
    protected void initialize() {
        rebuildColumns();
        rowComparator = createRowComparator();
        sortActions = createSortActions();
    }

    protected List<? extends T> getSourceRows() {
        return sourceRows;
    }

    @Override
    public String getColumnFooter(int column) {
        return getColumn2(column).getFooter();
    }

    public List<ColumnDefinition<T>> getColumns() {
        return columns;
    }

    /**
     * Bounds-checked lookup that throws IllegalArgumentException outside 0..size-1; for example,
     * index 5 with 5 columns gives "column 5, max 5".
     */
    public ColumnDefinition<T> getColumn2(int index) {
        if (index >= 0 && index < columns.size()) {
            return columns.get(index);
        } else {
            throw new IllegalArgumentException("column " + index + ", max " + columns.size());
        }
    }

    /**
     * Returns the first column, in column order, whose class is columnClass or a subclass of it;
     * returns null when none matches.
     */
    public <U extends ColumnDefinition<T>> U findColumnByClass(Class<U> columnClass) {
        for (ColumnDefinition<T> columnDefinition : columns) {
            if (columnClass.isAssignableFrom(columnDefinition.getClass())) {
                return columnClass.cast(columnDefinition);
            }
        }
        return null;
    }

    /**
     * Same scan as findColumnByClass but untyped, so aClass may also be an interface that a column
     * implements.
     */
    public ColumnDefinition<?> findColumnOfType(Class<?> aClass) {
        for (ColumnDefinition<T> columnDefinition : columns) {
            if (aClass.isAssignableFrom(columnDefinition.getClass())) {
                return columnDefinition;
            }
        }
        return null;
    }

    /**
     * Regenerates the column list from collectColumns and numbers the columns by position. It can
     * then swap in old instances that have equal ids, and finally reapplies the default sort and
     * the tie breaker.
     */
    public void rebuildColumns() {
        List<ColumnDefinition<T>> newColumns = new ArrayList<>();
        collectColumns(newColumns);

        // Indexes are set on the fresh instances; an old instance swapped in below keeps the index
        // it already had.
        int index = 0;
        for (ColumnDefinition<T> column : newColumns) {
            column.setIndex(index++);
        }

        List<ColumnDefinition<T>> oldColumns = this.columns;
        // equals is called on the old columns' ids, so those ids must be non-null; the first old
        // column with an equal id replaces the new one.
        if (oldColumns != null && keepsColumnState()) {
            // reuse the existing column instances that have the same id
            newColumns.replaceAll(c ->
                oldColumns.stream()
                    .filter(c1 -> c1.getId().equals(c.getId()))
                    .findFirst()
                    .orElse(c)
            );
        }
        this.columns = newColumns;

        // If several columns are flagged for default sort, the last one wins. setSortColumn does
        // nothing when isSortable is false, but the direction is still set.
        for (ColumnDefinition<T> column : newColumns) {
            if (column.isDefaultSort()) {
                setSortColumn(column.getIndex());
                setSortAscending(isDefaultAscending(column.getIndex()));
            }
            if (column.isTieBreaker()) {
                tieBreakerColumn = column;
            }
        }

        // The cached wrappers wrap the previous columns' renderers, so they are dropped and
        // getCellRenderer rebuilds them lazily.
        if (wrappedRenderers != null) {
            wrappedRenderers.clear();
        }
    }

    /**
     * Default false, so every rebuild produces fresh column instances.
     */
    protected boolean keepsColumnState() {
        return false;
    }

    /**
     * Hook that fills the column list; the empty default leaves the model with zero columns.
     */
    protected void collectColumns(List<ColumnDefinition<T>> cols) {
    }

    /**
     * Matches on exact class, not subclass. A matching existing column takes the new name and
     * title and is returned with the rest of its state kept. Before the first rebuild, columns is
     * null, so the new column is returned unchanged.
     */
    protected ColumnDefinition<T> mergeColumn(ColumnDefinition<T> newColumn) {
        if (columns != null) {
            for (ColumnDefinition<T> column : columns) {
                if (column.getClass() == newColumn.getClass()) {
                    column.decorate(newColumn.getName());
                    column.setTitle(newColumn.getTitle());
                    return column;
                }
            }
        }
        return newColumn;
    }

    /**
     * Rebuilds the columns first, then the table's column model from them, and notifies the owner
     * last.
     */
    public void refresh() {
        rebuildColumns();

        applyToCurrentTable();

        owner.onColumnsChanged();
    }

    /**
     * In table-view mode the owner must be an AbstractTreeTablePanel, otherwise the cast throws
     * ClassCastException.
     */
    public void applyToCurrentTable() {
        if (isTableViewBased()) {
            rebuildColumnModel(((AbstractTreeTablePanel) getOwner()).getTable2());
        } else {
            rebuildColumnModel(owner.getTable());
        }
    }

    /**
     * The total label column gets the count text, any column with a summary mode gets its summary
     * value, and every other column gets null.
     */
    public Object getTotalValueAt(int column) {
        ColumnDefinition<T> col = getColumn2(column);
        if (col.isTotalLabelColumn()) {
            return buildTotalText();
        }
        if (col.getSummaryMode() != ColumnDefinition.SummaryMode.NONE) {
            return col.getSummaryValue();
        }
        return null;
    }

    /**
     * Shows the calculating message while a total line exists and no count is known. Past that
     * check, a null totalCount means there is no total line, so the fallback count is just the
     * visible rows.
     */
    private String buildTotalText() {
        if (hasTotalLine() && getTotalCount() == null) {
            return FrontendMessages.getMessage("calculating.total");
        }
        long rowCount = getTotalRowCount();
        // When any column aggregates values, the text comes from formatTotal; otherwise it is a
        // plain row or event count label.
        if (hasAggregatedColumns()) {
            return formatTotal(rowCount);
        }
        return FrontendMessages.getMessage(
            isEventBased() ? "event.count.label" : "row.count.label",
            rowCount
        );
    }

    protected String formatTotal(long count) {
        return FrontendMessages.getMessage(isEventBased() ? "total.from.events" : "total.from.rows", count);
    }

    protected boolean isEventBased() {
        return false;
    }

    /**
     * Default false. Returning true adds a final row to getRowCount, which getRow and getCellValue
     * report as null and getCellSpanAt spans across all columns.
     */
    public boolean hasTotalLine() {
        return false;
    }

    private boolean hasAggregatedColumns() {
        for (ColumnDefinition<T> column : columns) {
            if (column.getSummaryMode() != ColumnDefinition.SummaryMode.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first total label column, or 0 when there is none; the column the
     * rows are sorted by comes from getSortedColumn.
     */
    public int getSortColumn() {
        for (ColumnDefinition<T> column : columns) {
            if (column.isTotalLabelColumn()) {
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
        // Includes the total line, so 3 visible rows plus a total line gives 4.
        return visibleRows.size() + (hasTotalLine() ? 1 : 0);
    }

    public long getTotalRowCount() {
        if (totalCount == null) {
            return getRowCount();
        }
        return totalCount;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Creates one action per current column, carrying that column's index and a name built from
     * its title; each action is bound to getOwnerModel, which a subclass may redirect to another
     * model.
     */
    public List<FormatAction> createSortActions() {
        int columnCount = getColumnCount();
        List<FormatAction> actions = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            actions.add(new FormatAction(getOwnerModel(),
                buildSortActionName(i), i));
        }
        return actions;
    }

    protected ColumnTableModel<T> getOwnerModel() {
        return this;
    }

    /**
     * Renames the existing actions in place; every action index must still be a valid column, or
     * getColumn2 throws.
     */
    public void updateActionNames() {
        for (int i = 0; i < sortActions.size(); i++) {
            sortActions.get(i).putValue(Action.NAME, buildSortActionName(i));
        }
    }

    private String buildSortActionName(int index) {
        return FrontendMessages.getMessage("sort.by.0.action", StringUtil.toDisplayText(getColumnSortName(index)));
    }

    protected String getColumnSortName(int index) {
        return getColumn2(index).getTitle();
    }

    public void setSourceRows(List<? extends T> newRows) {
        synchronized (lock) {
            try {
                updating = true;

                // Null means the current source rows are sorted in place again and republished.
                if (newRows == null) {
                    newRows = sourceRows;
                }

                // The matched object is captured before the list changes, because its index may
                // move after sorting; getRow still reads the old visibleRows at this point.
                final T selectedCCT;

                if (searchRow > -1) {
                    selectedCCT = getRow(searchRow);
                } else {
                    selectedCCT = null;
                }

                // Sorts the caller's list in place, so it must be mutable; List.sort throws
                // UnsupportedOperationException on an unmodifiable list.
                sortRows(newRows);

                sourceRows = newRows;

                updateVisibleRows();

                // Finds the object again by equals. For example, a match at old row 2 that sorts
                // to row 7 is selected at row 7; if the object is gone, searchRow becomes -1 and
                // quick search is reset.
                if (selectedCCT != null) {
                    searchRow = indexOfRow(selectedCCT);
                    if (searchRow > -1) {
                        selectRow(searchRow);
                    } else {
                        resetQuickSearch();
                    }
                } else {
                    resetQuickSearch();
                }

                owner.dataReplaced();
            } finally {
                updating = false;
            }
        }
    }

    /**
     * Treats the index as a view row directly, without converting it from model to view; a
     * negative index clears the quick-search highlight instead of selecting.
     */
    public void selectRow(int searchRow) {
        JTable table = owner.getTable();
        if (searchRow > -1) {
            table.scrollRectToVisible(
                table.getCellRect(searchRow, 0, true)
            );
            table.getSelectionModel().setSelectionInterval(searchRow,
                searchRow);
        } else {
            owner.getQuickSearchManager().clearHighlight();
        }
    }

    private void resetQuickSearch() {
        QuickSearchManager quickSearchManager = owner.getQuickSearchManager();
        if (quickSearchManager != null) {
            quickSearchManager.reset();
        }
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Fetches the rows, accumulates totals, notifies listeners and then repaints the total line,
     * so the repaint comes after the totals are computed.
     */
    public void updateVisibleRows() {
        synchronized (getLock()) {
            visibleRows = fetchSourceRows();
            calculateTotals(visibleRows);
            if (shouldFireDataChanged()) {
                fireTableDataChanged();
            }
            owner.repaintTotalLine();
        }
    }

    /**
     * Runs only when the owner has a total-line table and canCalculateTotals allows it; each row
     * is passed, in order, to accumulate on every CALCULATE column.
     */
    protected void calculateTotals(List<? extends T> rows) {
        if (!getOwner().hasTotalLineTable()) return;
        if (!canCalculateTotals()) return;
        for (T row : rows) {
            for (ColumnDefinition<T> column : columns) {
                if (column.getSummaryMode() == ColumnDefinition.SummaryMode.CALCULATE) {
                    column.accumulate(row);
                }
            }
        }
    }

    /**
     * By default totals are computed locally only when hasTotalLine is false.
     */
    protected boolean canCalculateTotals() {
        return !hasTotalLine();
    }

    /**
     * Fires the delete event for the old visible range before replacing the lists; for example, 10
     * visible rows fire rows 0..9 as deleted. totalCount is reset, so the count is unknown again.
     */
    public void clearRows() {
        synchronized (lock) {
            int firstRow = visibleRows.size();
            if (firstRow > 0) {
                fireTableRowsDeleted(0, firstRow - 1);
            }
            totalCount = null;
            sourceRows = new ArrayList<>();
            visibleRows = new ArrayList<>();
            owner.repaintTotalLine();
        }
    }

    @Override
    public boolean sortByColumn(int tableColumn, boolean additive) {
        // let the owning panel handle the sort first
        if (owner instanceof AbstractTreeTablePanel && !delegatingSort) {
            AbstractTreeTablePanel panel = (AbstractTreeTablePanel) this.owner;
            this.delegatingSort = true;
            try {
                // Delegation ends the call only when the panel uses this model and reports that it
                // handled the sort; otherwise the local sort below proceeds.
                if (panel.getTableModel() == this && panel.sortByColumn(tableColumn, additive)) {
                    return true;
                }
            } finally {
                this.delegatingSort = false;
            }
        }
        JTable table = owner.getTable();
        if (table instanceof NestedTable) {
            ((NestedTable) table).collapseAllRows();
        }
        synchronized (lock) {
            int old = sortColumn;
            boolean oldAsc = sortAscending;
            if (isSortable()) {
                // A negative column leaves the state as it is, so the call returns false. An
                // additive click on the current sort column flips its direction, and any other
                // click picks that column with its default direction. For example, with column 2
                // ascending, an additive click on 2 gives descending, while a plain click on 2
                // gives the default direction and returns false when that is still ascending.
                if (tableColumn > -1) {
                    if (additive && sortColumn == tableColumn) {
                        sortAscending = !sortAscending;
                    } else {
                        sortColumn = tableColumn;
                        sortAscending = isDefaultAscending(tableColumn);
                    }
                }
            }
            if (sortColumn != old || sortAscending != oldAsc) {
                // Only model sorting re-sorts the data, and it passes a copy, so setSourceRows
                // sorts the copy rather than the list currently shown.
                if (owner.getViewSettings().isModelSorting()) {
                    setSourceRows(new ArrayList<>(sourceRows));
                }
                owner.sortOrderChanged(additive);
                table.getTableHeader().repaint();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Uses the column's explicit default order when it has one. Otherwise columns with the two
     * listed renderer types sort ascending and all others descending. Before any columns exist it
     * returns false.
     */
    protected boolean isDefaultAscending(int tableColumn) {
        if (columns == null) {
            return false;
        }
        ColumnDefinition<T> col = getColumn2(tableColumn);
        SortOrder sortOrder = col.getDefaultSortOrder();
        if (sortOrder != null) {
            return sortOrder == SortOrder.ASCENDING;
        }
        TableCellRenderer r = col.getRenderer();
        return r instanceof SortHeaderRenderer || r instanceof Renderers.TextRenderer;
    }

    @Override
    public int getSortedColumn() {
        return sortColumn;
    }

    /**
     * Ignored when the model is not sortable, while setSortAscending always applies.
     */
    public void setSortColumn(int sortColumn) {
        if (this.isSortable()) {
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
     * Linear scan that calls equals on each row from getRow and returns -1 when nothing matches.
     */
    public int indexOfRow(T selectedRow) {
        int numRows = getRowCount();
        for (int i = 0; i < numRows; i++) {
            if (getRow(i).equals(selectedRow)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With no current match, the whole table is scanned from row 0. NEXT starts one past the match
     * unless it is on the last row, and PREVIOUS scans backward from one before it down to row 0.
     * For example, with 10 rows and a match at 4, NEXT scans 5..9, PREVIOUS scans 3..0, and NORMAL
     * scans 4..9 and can match row 4 again.
     */
    public int quickSearch(QuickSearchQuery query, QuickSearchMode mode) {
        int numRows = getRowCount();
        if (numRows == 0) {
            return -1;
        }

        int from = 0;
        int to = numRows;

        if (searchRow > -1) {
            from = searchRow;
            if (mode == QuickSearchMode.QUICKSEARCH_NEXT &&
                from < numRows - 1) {
                from += 1;
            } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS &&
                from > 0) {
                from -= 1;
                to = 0;
            }
        }

        boolean foundAtOrAfter = searchRange(query, from, to);

        // in normal mode, wrap around to the start before giving up
        if (!foundAtOrAfter && mode == QuickSearchMode.QUICKSEARCH_NORMAL
                && (from <= 0 || !searchRange(query, 0, from))) {
            return -1;
        }

        // Reached when either range found a match. It is also reached when NEXT or PREVIOUS found
        // nothing, in which case searchRow is unchanged and the old match is selected again.
        selectRow(searchRow);
        return searchRow;
    }

    /**
     * Scans forward when to is greater than from, with to exclusive, and backward otherwise, with
     * to inclusive. For example, from 3 to 0 checks 3, 2, 1 and 0; when from equals to, only the
     * row at from is checked.
     */
    public boolean searchRange(QuickSearchQuery query, int from, int to) {
        int oldSearchRow = searchRow;
        int step = (to > from) ? 1 : -1;
        for (int i = from; (step > 0) ? (i < to) : (i >= to); i += step) {
            if (matchesSearch(getRow(i), query)) {

                searchRow = i;

                // Repaints both the old and the new match row so the highlight moves.
                if (oldSearchRow > -1) {
                    fireTableRowsUpdated(oldSearchRow, oldSearchRow);
                }

                fireTableRowsUpdated(searchRow, searchRow);

                return true;
            }
        }

        // On failure searchRow is unchanged, and its row is only repainted.
        if (searchRow > -1) {
            fireTableRowsUpdated(searchRow, searchRow);
        }
        return false;
    }

    /**
     * A row matches when any searchable column matches it; with no searchable columns nothing ever
     * matches.
     */
    protected boolean matchesSearch(T aRow, QuickSearchQuery query) {
        for (ColumnDefinition<T> c : columns) {
            if (c.isSearchable() && c.matches(aRow, query)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the match before firing, so the repainted row is drawn without the query.
     */
    public void clearSearchHighlight() {
        if (searchRow > -1) {
            int oldSearchRow = searchRow;
            searchRow = -1;
            fireTableRowsUpdated(oldSearchRow, oldSearchRow);
        }
    }

    /**
     * Installs a fresh column model before adding columns, so addColumn fills it. Widths are
     * copied only when the column count is unchanged, and only at positions whose identifiers (the
     * definition classes) are equal.
     */
    public void rebuildColumnModel(JTable newTable) {
        TableColumnModel previousColumnModel = newTable.getColumnModel();
        TableColumnModel newColumnModel = new DefaultTableColumnModel();

        newTable.setColumnModel(newColumnModel);
        for (int i = 0, n = getColumnCount(); i < n; i++) {
            final TableColumn c = createTableColumn(i);
            addColumnToTable(newTable, c);
        }

        // keep the previous widths if the columns are unchanged
        if (previousColumnModel.getColumnCount() == newColumnModel.getColumnCount()) {
            for (int i = 0; i < previousColumnModel.getColumnCount(); i++) {
                TableColumn previousColumn = previousColumnModel.getColumn(i);
                TableColumn newColumn = newColumnModel.getColumn(i);
                if (Objects.equals(previousColumn.getIdentifier(), newColumn.getIdentifier())) {
                    newColumn.setMinWidth(previousColumn.getMinWidth());
                    newColumn.setMaxWidth(previousColumn.getMaxWidth());
                    newColumn.setPreferredWidth(previousColumn.getPreferredWidth());
                    newColumn.setWidth(previousColumn.getWidth());
                }
            }
        }

        ((TableHeaderRenderer) newTable.getTableHeader().getDefaultRenderer())
                .reset();

        // The header's default renderer must be a TableHeaderRenderer, or the cast above throws
        // ClassCastException.
        TableColumnSupport.install(newTable);
    }

    /**
     * Hook that lets subclasses change how each built column is added to the table.
     */
    protected void addColumnToTable(JTable newTable, TableColumn c) {
        newTable.addColumn(c);
    }

    /**
     * Default returns the source list itself, so the visible rows are all source rows; an override
     * can return a narrower list.
     */
    public List<? extends T> fetchSourceRows() {
        return sourceRows;
    }

    protected Comparator<T> createRowComparator() {
        return new RowComparator();
    }

    /**
     * Captures the current sort column, tie breaker and direction into a standalone comparator,
     * while RowComparator reads them at each comparison. A column of -1 gives a comparator that
     * treats all rows as equal.
     */
    public Comparator<T> createSortComparator() {

        int columnIndex = getSortedColumn();

        ColumnDefinition<T> col = columnIndex == -1
            ? null : getColumn2(columnIndex);

        return new ColumnComparator<>(col, tieBreakerColumn, isSortAscending());
    }

    @Override
    public int getFixedColumnCount() {
        return 0;
    }

    protected int getPreferredWidth(int columnIndex) {
        return getColumn2(columnIndex).getPreferredWidth();
    }

    protected int getMinWidth(int columnIndex) {
        return getColumn2(columnIndex).getMinWidth();
    }

    protected int getMaxWidth(int columnIndex) {
        return getColumn2(columnIndex).getMaxWidth();
    }

    /**
     * In table-view mode the column's renderer must be a SearchableRenderer, or the cast throws
     * ClassCastException; one wrapper per index is cached until the next rebuildColumns.
     */
    protected TableCellRenderer getCellRenderer(int index) {
        TableCellRenderer r = getColumn2(index).getRenderer();
        if (isTableViewBased()) {
            return wrappedRenderers.computeIfAbsent(index, (Integer i) -> new WrappedRenderer((SearchableRenderer) r));
        }
        return r;
    }

    protected TableCellEditor getCellEditor(int index) {
        return getColumn2(index).getEditor();
    }

    @Override
    public String getColumnName(int index) {
        return StringUtil.toDisplayText(getColumn2(index).getName());
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getCellValue(rowIndex, columnIndex, getRow(rowIndex));
    }

    public ModelOwner getOwner() {
        return owner;
    }

    protected QuickSearchQuery getSearchQuery() {
        return owner.getQuickSearchManager().getQuery();
    }

    protected boolean shouldFireDataChanged() {
        return true;
    }

    /**
     * Widths are scaled by UiScale, and a max width of 0 or less keeps TableColumn's default
     * maximum. Width and preferred width are both set to the scaled preferred value.
     */
    protected TableColumn createTableColumn(int viewColumnIndex) {
        final TableColumn c = new TableColumn(viewColumnIndex);

        c.setMinWidth(UiScale.scale(getMinWidth(viewColumnIndex)));
        final int maxWidth = getMaxWidth(viewColumnIndex);
        if (maxWidth > 0) {
            c.setMaxWidth(UiScale.scale(maxWidth));
        }

        final int preferredWidth = UiScale.scale(getPreferredWidth(viewColumnIndex));
        c.setWidth(preferredWidth);
        c.setPreferredWidth(preferredWidth);

        final TableCellRenderer cellRenderer = getCellRenderer(viewColumnIndex);
        if (cellRenderer != null) {
            c.setCellRenderer(cellRenderer);
        }

        final TableCellEditor cellEditor = getCellEditor(viewColumnIndex);
        if (cellEditor != null) {
            c.setCellEditor(cellEditor);
        }

        // The identifier is the definition's class, which getTableColumn and rebuildColumnModel
        // rely on; two columns of the same class share an identifier, and JTable.getColumn returns
        // the first of them.
        c.setIdentifier(columns.get(viewColumnIndex).getClass());

        return c;
    }

    public TableColumn getTableColumn(ColumnDefinition<T> column) {
        if (isTableViewBased()) {
            return ((AbstractTreeTablePanel) getOwner()).getTable2().getColumn(column.getClass());
        }
        return getOwner().getTable().getColumn(column.getClass());
    }

    /**
     * Lists only searchable columns whose effective renderer (wrapped in table-view mode) is a
     * HighlightingRenderer, in column order.
     */
    public QuickSearchHighlighter.Entry[] getHighlightEntries() {
        if (highlightEntries == null) {
            List<QuickSearchHighlighter.Entry> l = new ArrayList<>();
            for (ColumnDefinition<T> columnDefinition : columns) {
                if (columnDefinition.isSearchable()) {
                    TableCellRenderer r = getCellRenderer(columnDefinition.getIndex());
                    if (r instanceof HighlightingRenderer) {
                        l.add(new QuickSearchHighlighter.Entry(
                            (HighlightingRenderer) r, columnDefinition.getIndex()
                        ));
                    }
                }
            }
            highlightEntries = l.toArray(new QuickSearchHighlighter.Entry[0]);
        }
        return highlightEntries;
    }

    public T getRow(int rowIndex) {
        if (isTotalRow(rowIndex)) {
            return null;
        }
        return visibleRows.get(rowIndex);
    }

    /**
     * True only for the last row, and only when there is a total line; for example, 5 visible rows
     * plus a total line makes row 5 the total row.
     */
    public boolean isTotalRow(int rowIndex) {
        return hasTotalLine() && rowIndex == getRowCount() - 1;
    }

    public List<? extends T> getVisibleRows() {
        return visibleRows;
    }

    /**
     * Uses the live RowComparator, so the sort follows the current column and direction.
     */
    private void sortRows(List<? extends T> rows) {
        if (isSortable()) {
            rows.sort(rowComparator);
        }
    }

    /**
     * Reads the list directly, so an index out of range throws IndexOutOfBoundsException rather
     * than the message from getColumn2.
     */
    public int getSortPriority(int columnIndex) {
        return columns.get(columnIndex).getSortPriority();
    }

    /**
     * Collects one detail value from each column chosen by getSearchableColumns; when none is
     * chosen, the tooltip falls back to row.toString().
     */
    public Tooltip getRowDetails(T row) {

        List<ColumnDefinition<T>> searchableColumns = getSearchableColumns();

        if (searchableColumns.isEmpty()) {
            return new Tooltip(row.toString());
        }

        List<Object> details = new ArrayList<>();

        for (ColumnDefinition<T> searchableColumn : searchableColumns) {
            if (searchableColumn != null) {
                Object value = searchableColumn.getDetailValue(row, getOwner().getTable());
                details.add(value);
            }
        }

        return new Tooltip(details);
    }

    /**
     * Picks the identifying or descriptive columns; the choice does not depend on isSearchable. If
     * there are none, it takes the widest STRING column. For example, widths 10, 30 and 30 pick
     * the first 30, since only a strictly larger width replaces the current pick.
     */
    protected List<ColumnDefinition<T>> getSearchableColumns() {

        List<ColumnDefinition<T>> columns = new ArrayList<>();

        ColumnDefinition<T> stringPacking = null;
        int maxLength = 0;

        for (ColumnDefinition<T> column : this.columns) {
            if (column.isIdentifying() || column.isDescriptive()) {
                columns.add(column);
            }
        }

        // fall back to the widest string column
        if (columns.isEmpty()) {
            for (ColumnDefinition<T> column : this.columns) {
                if (column.getType() == ColumnType.STRING) {
                    if (column.getCharWidth() > maxLength) {
                        maxLength = column.getCharWidth();
                        stringPacking = column;
                    }
                }
            }
            if (stringPacking != null) {
                columns.add(stringPacking);
            }
        }
        return columns;
    }

    protected boolean isTableViewBased() {
        return false;
    }

    /**
     * The column holds one query at a time: it is set for the match row and cleared for every
     * other row before the value is read. The value comes from the passed row object.
     */
    public Object getCellValue(int rowIndex, int columnIndex, T kc) {
        if (isTotalRow(rowIndex)) {
            return null;
        } else {
            ColumnDefinition<T> column = getColumn2(columnIndex);
            if (column.isSearchable()) {
                if (rowIndex == searchRow) {
                    column.setSearchQuery(getSearchQuery());
                } else {
                    column.setSearchQuery((QuickSearchQuery) null);
                }
            }
            return column.getValue(kc);
        }
    }

    /**
     * The total row is one cell starting at column 0 and spanning all columns; other rows return
     * null, meaning no span.
     */
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        if (isTotalRow(rowIndex)) {
            return new CellSpan(rowIndex, 0, 1, getColumnCount());
        }
        return null;
    }

    public boolean isCellSpanOn() {
        return false;
    }

    public void onTableReset() {
    }

    /**
     * Only columns implementing FilterableColumn are refreshed; other columns are skipped.
     */
    public void refreshColumnFilters() {
        for (ColumnDefinition<T> column : getColumns()) {
            if (column instanceof FilterableColumn) {
                ((FilterableColumn) column).updateFilter();
            }
        }
    }

    public boolean isSortable() {
        return true;
    }

    @Override
    public List<FormatAction> getSortActions() {
        return sortActions;
    }

    /**
     * Matches each action's format index against the sorted column and shows the direction icon on
     * that one; a column of -1 resets every icon.
     */
    public void updateSortActionStates() {
        int sortColumnIndex = getSortedColumn();
        for (FormatAction sortAction : sortActions) {
            if (sortAction.getFormatIndex() == sortColumnIndex) {
                sortAction.setStatusIcon(sortAscending);
            } else {
                sortAction.resetIcon();
            }
        }
    }

    /**
     * The column model is rebuilt first, then the actions are recreated from the current columns,
     * and the owner is told last with a non-additive change.
     */
    public void rebuildSortActions() {
        rebuildColumnModel(owner.getTable());
        sortActions = createSortActions();
        owner.sortOrderChanged(false);
    }

    /**
     * Reads the sort column and direction at every comparison. On a tie, the tie breaker's result
     * is returned without the direction applied, so ties keep its own order either way. A negative
     * column returns 0 for every pair, leaving List.sort's stable order.
     */
    private class RowComparator implements Comparator<T> {    @Override    public int compare(T o1, T o2) {
            int columnIndex = getSortedColumn();
            if (columnIndex < 0) {
                return 0;
            }
            ColumnDefinition<T> column = getColumn2(columnIndex);
            final int result = column.compare(o1, o2);
            if (result == 0 && tieBreakerColumn != null) {
                return tieBreakerColumn.compare(o1, o2);
            } else {
                return (isSortAscending() ? 1 : -1) * result;
            }
        }
    }

    /**
     * Same comparison rule as RowComparator, but with column, tie breaker and direction fixed at
     * construction; a null column treats all rows as equal.
     */
    private static class ColumnComparator<T> implements Comparator<T> {
        private ColumnDefinition<T> column;
        private ColumnDefinition<T> tieBreaker;
        private boolean ascending;

        public ColumnComparator(ColumnDefinition<T> column, ColumnDefinition<T> tieBreaker, boolean ascending) {
            this.column = column;
            this.tieBreaker = tieBreaker;
            this.ascending = ascending;
        }

        @Override
        public int compare(T o1, T o2) {
            if (column == null) return 0;
            final int result = column.compare(o1, o2);
            if (result == 0 && tieBreaker != null) {
                return tieBreaker.compare(o1, o2);
            } else {
                return (ascending ? 1 : -1) * result;
            }
        }
    }

}
