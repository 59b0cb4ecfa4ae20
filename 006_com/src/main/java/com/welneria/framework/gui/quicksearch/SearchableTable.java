/*
 * Sortable table with hover handling and a keyboard quick search over chosen columns. A
 * QuickSearchController's key handler drives search, which finds a row where one of
 * highlightColumns holds a value whose string form matches. The hit is remembered in matchRow, and
 * row updates are fired for the old and new hit. Highlighting happens while cells are drawn:
 * getValueAt pushes the controller's search text onto the HighlightTableCellRenderer of matched
 * cells and clears it everywhere else.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.hover.Hoverable;
import com.welneria.framework.gui.hover.TableHoverController;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTable;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * SearchableTable provides support of QuickSearch functionality.  Only the highlight columns are searched; their
 * values are matched by their String representation.
 * <p>
 * Cells rendered by a {@link HighlightTableCellRenderer} show the matched text highlighted.
 */
public class SearchableTable extends SortableTable implements Hoverable, SearchStarter, SearchHost {
    private QuickSearchController searchHandler;
    /**
     * Index of the current hit, or -1 when there is none; it is both the start of the next search
     * and the row whose cells getValueAt highlights.
     */
    protected int matchRow = -1;
    private TableHoverController tableFilter;
    /**
     * Columns searched and highlighted; while the array is empty, every search fails. The indices
     * go straight to the model's getValueAt.
     */
    private int[] highlightColumns = new int[0];

    static {
        // The registration goes to CellRendererManager's static registry and runs once, when the
        // class is loaded, not once per table.
        CellRendererManager.initDefaultRenderer();
        CellRendererManager.registerRenderer(Object.class, new StyledCellRenderer(SwingConstants.LEFT, false, true));
    }

    public SearchableTable() {
        initialize();
    }

    public SearchableTable(TableModel dm) {
        super(dm);
        initialize();
    }

    public SearchableTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
        initialize();
    }

    public SearchableTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
        initialize();
    }

    public SearchableTable(int numRows, int numColumns) {
        super(numRows, numColumns);
        initialize();
    }

    public SearchableTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        initialize();
    }

    public SearchableTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
        initialize();
    }

    private void initialize() {
        // The hover controller must exist before setEnabled2 and setThreshold, which delegate to
        // it. allowsSearch runs during construction, before a subclass's own fields are set, so an
        // override must not rely on them.
        tableFilter = new TableHoverController(this);
        searchHandler = new QuickSearchController(this);
        setFillsViewportHeight(true);
        setEnabled2(true);
        setThreshold(1);
        if (allowsSearch()) {
            addKeyListener(searchHandler.getKeyHandler());
        }
    }

    public int[] getHighlightColumns() {
        return highlightColumns;
    }

    public void setHighlightColumns(int[] highlightColumns) {
        this.highlightColumns = highlightColumns;
    }

    @Override
    public void setEnabled2(boolean val) {
        tableFilter.setEnabled2(val);
    }

    @Override
    public boolean isEnabled2() {
        return tableFilter.isEnabled2();
    }

    @Override
    public int getThreshold() {
        return tableFilter.getThreshold();
    }

    @Override
    public void dismiss() {
        tableFilter.dismiss();
    }

    @Override
    public void setThreshold(int extraTypeChars) {
        tableFilter.setThreshold(extraTypeChars);
    }

    @Override
    public void setDelay(int ms) {
        tableFilter.setDelay(ms);
    }

    @Override
    public void startQuickSearch() {
        searchHandler.beginSearch(this);
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public boolean search(String needle, QuickSearchMode mode) {
        int row = findRow(needle, mode);
        if (row > -1) {
            selectRow(row);
            return true;
        }
        return false;
    }

    @Override
    public void onSearchEnd() {
        // matchRow is reset before the update is fired, so the repaint, which goes through
        // getValueAt, clears the highlight on that row.
        if (matchRow > -1) {
            int selrow = matchRow;
            matchRow = -1;
            ((AbstractTableModel) getModel()).fireTableRowsUpdated(selrow, selrow);
        }
    }

    public void selectRow(int row) {
        if (row > -1) {
            scrollRectToVisible(getCellRect(row, 0, true));
            getSelectionModel().setSelectionInterval(row, row);
        } else {
            // A negative row means there was no hit, so the controller's clearMatched is called
            // instead.
            searchHandler.clearMatched();
        }
    }

    protected boolean allowsSearch() {
        return true; // Is the Search function allowed?
    }

    private int findRow(String searchText, QuickSearchMode mode) {
        int startRow = 0;
        int count = getRowCount();
        if (count == 0) {
            return -1;
        }
        int endRow = count;
        // Example with 10 rows and a hit at row 4: NEXT scans 5 to 9, PREVIOUS scans 3 down to 0,
        // and NORMAL scans 4 to 9 and then wraps to 0 to 3. With the hit on the last row, NEXT
        // rescans only that row.
        if (matchRow > -1) {
            startRow = matchRow;
            if (mode == QuickSearchMode.QUICKSEARCH_NEXT && startRow < count - 1) {
                ++startRow;
            } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS && startRow > 0) {
                --startRow;
                endRow = 0;
            }
        }

        if (searchRange(searchText, startRow, endRow)) {
            return matchRow;
        } else if (mode == QuickSearchMode.QUICKSEARCH_NORMAL) {
            if (startRow > 0 && searchRange(searchText, 0, startRow)) {
                return matchRow;
            }
        } else {
            // next/previous without a further match keep the current match
            return matchRow;
        }
        return -1;
    }

    /**
     * A forward range excludes endRow, while a backward one includes it. Within a row the columns
     * are tried in highlightColumns order, and the first hit ends the scan.
     */
    public boolean searchRange(String searchText, int startRow, int endRow) {
        int oldMatch = matchRow;
        int increment = endRow > startRow ? 1 : -1;

        AbstractTableModel model = (AbstractTableModel) getModel();
        int col;
        for (int row = startRow; (increment > 0 ? row < endRow : row >= endRow); row += increment) {
            for (int ci : highlightColumns) {
                col = ci;
                Object value = model.getValueAt(row, col);
                if (value != null && matches(value, searchText)) {
                    matchRow = row;
                    if (oldMatch > -1) {
                        model.fireTableRowsUpdated(oldMatch, oldMatch);
                    }
                    model.fireTableRowsUpdated(matchRow, matchRow);
                    return true;
                }
            }
        }
        // Without a hit, matchRow is left unchanged, but its row is still refreshed.
        if (matchRow > -1) {
            model.fireTableRowsUpdated(matchRow, matchRow);
        }
        return false;
    }

    /**
     * Uses the value's toString; isCaseSensitive returns false here and can be overridden to make
     * matching case-sensitive.
     */
    protected boolean matches(Object value, String searchText) {
        return SearchMatcher.matches(value.toString(), searchText, isCaseSensitive());
    }

    protected boolean isCaseSensitive() {
        return false;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Only the highlight columns of the matched row get the search text
        // on their renderer; all other cells have it cleared.
        if (row == matchRow
                && isHighlightColumn(col)) {
            // JTable's prepareRenderer reads the value through getValueAt just before it asks the
            // renderer for its component, so this call sets the renderer's text for the cell about
            // to be drawn. The null branch matters because one renderer instance serves many
            // cells.
            applyHighlight(row, col, searchHandler.getSearchText());
        } else {
            applyHighlight(row, col, null);
        }

        return super.getValueAt(row, col);
    }

    private void applyHighlight(int row, int col, String searchText) {
        TableCellRenderer cr = getCellRenderer(row, col);
        if (cr instanceof HighlightTableCellRenderer) {
            ((HighlightTableCellRenderer) cr).setSearchText(searchText);
        }
    }

    private boolean isHighlightColumn(int col) {
        for (int hc : highlightColumns) {
            if (hc == col) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void sortChanged(SortEvent sortEvent) {
        super.sortChanged(sortEvent);
        // Sorting moves rows, so the stored matchRow no longer points at the matched data; the
        // controller is told to refresh the search once the base class has reordered the rows.
        searchHandler.refreshSearch();
    }
}
