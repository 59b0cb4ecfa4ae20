package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.table.TableCellRenderer;

/**
 * Base class for table models whose rows can be filtered by the values of their columns.
 */
public abstract class TableModelBase extends ColumnarTableModel {
    /**
     * The columns that are used for filtering.
     */
    private List columns;

    /**
     * Cache for cell renderers.
     */
    private Map rendererCache = new HashMap();

    /**
     * Constructor.
     * @param tableView the controller of this table model.
     */
    protected TableModelBase(TableView tableView) {
        super(tableView);
    }

    /**
     * The columns read the subclass's fields, so each subclass calls initColumns at the end of its
     * own constructor.
     */
    @Override
    protected boolean isAutoInit() {
        return false;
    }

    /**
     * Reset the list of columns, then build the columns.
     */
    @Override
    public void buildColumns() {
        // The list is replaced before the columns are built, so rebuilding never keeps columns
        // added by an earlier build. Until this method runs, the list is null and matchesFilter()
        // and addColumn() cannot be used.
        columns = new ArrayList();
        super.buildColumns();
    }

    /**
     * Check, if an object matches a filter. The formatted values of the columns are tested, restricted to
     * the column selected in the filter bar, if any. The object must match at least one of the regular
     * expressions of the FilterBar (logical OR).
     * @param o      the object to test.
     * @param filter the filter.
     * @return <code>true</code>, if the filter has no expressions or the object matches the given filter,
     *         otherwise <code>false</code>.
     */
    protected boolean matchesFilter(Object o, FilterBar filter) {
        Matcher[] matchers = filter.getMatchers();

        // A null matcher array means the filter has no expressions, so every row passes. An empty
        // array instead rejects every row, because the loop below never finds a match.
        if (matchers == null) {
            return true;
        }

        Column filterColumn = filter.getSelectedColumn();

        for (Iterator i = columns.iterator(); i.hasNext();) {
            Column column = (Column) i.next();
            String text = column.formatValue(column.getCellValue(o));

            // The filter column is compared by identity. It must be the same Column instance held
            // in this list, so the filter bar has to re-read the columns after every
            // buildColumns() call.
            if (filterColumn == null || filterColumn == column) {
                if (matchesAny(text, matchers)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the list of columns added with addColumn().
     * @return the list of columns.
     */
    public List getFilterableColumns() {
        return columns;
    }

    /**
     * Add a column.
     * @param column the column to add.
     * @return the column (for convenience).
     */
    protected Column addColumn(Column column) {
        columns.add(column);
        return column;
    }

    /**
     * Get the controller of this table model.
     * @return the controller of this table model.
     */
    public TableView getTableView() {
        return (TableView) super.getController();
    }

    /**
     * Convert each row and keep the converted rows that are accepted.
     * @param rows the list of rows to filter.
     * @return the filtered list of rows.
     * @see #accepts(Object)
     */
    @Override
    final protected ArrayList filterRows(ArrayList rows) {
        ArrayList newRows = new ArrayList();

        for (Iterator i = rows.iterator(); i.hasNext();) {
            // The row is converted before the test, so accepts() and the result list both see the
            // converted row and not the raw input.
            Object o = toRow(i.next());

            if (accepts(o)) {
                newRows.add(o);
            }
        }

        return newRows;
    }

    /**
     * Convert an input object to the row kept by this model; rows are kept as they come.
     */
    protected Object toRow(Object o) {
        return o;
    }

    /**
     * Test, if a node object is accepted by matchesFilter().
     * @param o the node object to test.
     * @return <code>true</code>, if the node object is accepted.
     * @see #matchesFilter(Object, FilterBar)
     */
    protected boolean accepts(Object o) {
        return matchesFilter(o, getTableView().getRowFilter());
    }

    /**
     * Determine, if updateRows() fires a table data change event. Returns <code>true</code>
     * if no styled cell renderers are used.
     * @return <code>true</code>, if a table data change event is to be fired.
     */
    @Override
    protected boolean shouldNotifyChanges() {
        // Models with styled renderers do not fire a table data change event from updateRows().
        return !usesStyledRenderer();
    }

    protected boolean usesStyledRenderer() {
        return false;
    }

    /**
     * Get the cell renderer of the given column.
     * @param columnIndex the index of the column to get the renderer for.
     * @return the renderer of the given column, if any, otherwise <code>null</code>.
     * @see ColumnarTableModel#getColumnRenderer(int)
     */
    @Override
    protected TableCellRenderer getColumnRenderer(int columnIndex) {
        if (usesStyledRenderer()) {
            TableCellRenderer inner = super.getColumnRenderer(columnIndex);
            // One adapter is created per column index and kept for the life of the model. The
            // wrapped renderer is only taken from super on the first call for that index. When
            // styled renderers are used, it must be a StyledTableCellRenderer.
            SearchCellRenderer renderer = (SearchCellRenderer) rendererCache.get(columnIndex);

            if (renderer == null) {
                renderer = new StyledRendererAdapter((StyledTableCellRenderer) inner);
                rendererCache.put(columnIndex, renderer);
            }

            return renderer;
        }

        return super.getColumnRenderer(columnIndex);
    }

    /**
     * Get the table view as the controller of this table model.
     * @return the controller of this table model.
     */
    @Override
    public TableMonitorPanel getController() {
        // The controller is always the table view that was passed to the constructor.
        return getTableView();
    }
}
