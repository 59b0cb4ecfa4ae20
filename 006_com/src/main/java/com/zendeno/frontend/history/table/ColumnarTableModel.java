/*
 * Table model whose columns are a list of Column objects: each per-column query (name, widths,
 * renderer, cell value, row span) goes to the Column at that index. Rows pass through the
 * subclass's unwrapValue before any Column sees them. The constructor fills the list through
 * populateColumns unless isAutoInit is overridden to return false, and then columns stays null
 * until buildColumns or setColumns runs. Sorting goes through ColumnComparator, which reads this
 * model's sort column and direction, and footer totals are rebuilt in onRowsChanged.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchColumn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableCellRenderer;

public abstract class ColumnarTableModel extends MonitorTableModel implements RowSource {
    private List columns;
    private SearchColumn[] renderers;

    /**
     * initColumns runs inside this constructor, so an overriding populateColumns sees the
     * subclass's own fields before their initializers have run.
     */
    protected ColumnarTableModel(TableMonitorPanel monitor) {
        super(monitor);
        if (isAutoInit()) {
            initColumns();
        }
    }

    protected abstract Object unwrapValue(Object row);

    protected void initColumns() {
        buildColumns();
    }

    public List getColumns() {
        return columns;
    }

    /**
     * Matches the exact runtime class only, not subclasses; the first match in list order is
     * returned, else null.
     */
    public Column findColumnByType(Class klass) {
        for (Object info1 : columns) {
            Column info = (Column) info1;
            if (info.getClass().equals(klass)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Indices follow list order, so the first added column is 0. Each searchable column overwrites
     * the sort column, so the last searchable one ends up as the sort column; with none searchable
     * the sort column is not set here.
     */
    public void buildColumns() {
        columns = new ArrayList();
        populateColumns(columns);
        int i = 0;
        for (final Object info1 : columns) {
            Column info = (Column) info1;
            info.setColumnIndex(i++);
            if (info.isSearchable()) {
                setSortColumn(info.getColumnIndex());
            }
        }
    }

    protected void setColumns(List columns) {
        this.columns = columns;
    }

    protected boolean isAutoInit() {
        return true;
    }

    protected void populateColumns(List columns) {
    }

    @Override
    protected Comparator createComparator() {
        return new ColumnComparator(this);
    }

    @Override
    protected int getDefaultSortColumn() {
        return 0;
    }

    @Override
    public int getRowSpan(int column) {
        return getColumnInfo(column).getColumnSpan();
    }

    @Override
    protected int getColumnWidth(int column) {
        return getColumnInfo(column).getMinWidth();
    }

    @Override
    protected int getColumnMinWidth(int column) {
        return getColumnInfo(column).getTextWidth();
    }

    @Override
    protected int getColumnMaxWidth(int column) {
        return getColumnInfo(column).getMaxWidth();
    }

    @Override
    public String getColumnName(int column) {
        return getColumnInfo(column).getName();
    }

    @Override
    protected TableCellRenderer getColumnRenderer(int column) {
        return getColumnInfo(column).getRenderer();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getSpanValue(row, column, getRowValue(row));
    }

    @Override
    public Object getSpanValue(int row, int column, Object rowValue) {
        final Column info = getColumnInfo(column);
        // The Column holds this text as state between setText and getCellValue, so the selected
        // row gets the preference key and every other row clears it before the cell value is read.
        if (row == selectedRow) {
            info.setText(getPreferenceKey());
        }
        else {
            info.setText(null);
        }
        return info.getCellValue(unwrapValue(rowValue));
    }

    @Override
    protected boolean matchesText(Object rowValue, String match) {
        final Object row = unwrapValue(rowValue);
        for (final Object info1 : columns) {
            Column info = (Column) info1;
            if (info.matches(row, match, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SearchColumn[] getSearchColumns() {
        // The search columns are built once on first call and cached; they are not rebuilt if the
        // column list changes afterwards.
        if (renderers == null) {
            List list = new ArrayList();
            for (Object info1 : columns) {
                Column info = (Column) info1;
                TableCellRenderer r = getColumnRenderer(info.getColumnIndex());
                // Only columns whose renderer is a SearchCellRenderer take part in quick search.
                if (r instanceof SearchCellRenderer) {
                    list.add(new SearchColumn((SearchCellRenderer) r, info.getColumnIndex()));
                }
            }
            renderers = (SearchColumn[]) list.toArray(new SearchColumn[list.size()]);
        }
        return renderers;
    }

    public Object getRowValue(int row) {
        return unwrapValue(getRow(row));
    }

    /**
     * Rejects indices outside 0..size-1; for example, with three columns, column 3 throws.
     */
    protected Column getColumnInfo(int column) {
        if (column < 0 || column >= columns.size()) {
            throw new IllegalArgumentException("column " + column);
        }
        return (Column) columns.get(column);
    }

    @Override
    protected void onRowsChanged(ArrayList rows) {
        // Totals are rebuilt only when the controller shows a column footer: each totaled column's
        // sum is reset, then every unwrapped row is accumulated, so rows holding 2 and 3 leave a
        // sum of 5.
        if (getController().hasColumnFooter()) {
            for (Object info1 : columns) {
                Column info = (Column) info1;
                if (info.isTotaled()) {
                    info.resetSum();
                }
            }
            for (Object row1 : rows) {
                final Object row = unwrapValue(row1);
                for (Object info1 : columns) {
                    Column info = (Column) info1;
                    if (info.isTotaled()) {
                        info.accumulate(row);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first column whose class is exactly type, or -1 when none is.
     */
    protected int indexOfType(Class type) {
        for (Object info1 : columns) {
            Column info = (Column) info1;
            if (info.getClass() == type) {
                return info.getColumnIndex();
            }
        }
        return -1;
    }

    /**
     * Footer cell value: the first check wins, so a column that is both exportable and totaled
     * shows the label "Total:" rather than its sum.
     */
    @Override
    public Object getValueAtColumn(int col) {
        Column info = getColumnInfo(col);
        if (info.isExportable()) {
            return "Total:";
        }
        else if (info.isTotaled()) {
            return info.getSum();
        }
        else {
            return null;
        }
    }

    /**
     * The footer's label spans from the first exportable column; with none, column 0 is used.
     */
    @Override
    public int getSpanColumn() {
        for (Object info1 : columns) {
            Column info = (Column) info1;
            if (info.isExportable()) {
                return info.getColumnIndex();
            }
        }
        return 0;
    }

    public Column getColumnByType(Class type) {
        for (Object info1 : columns) {
            Column info = (Column) info1;
            if (info.getClass() == type) {
                return info;
            }
        }
        return null;
    }

    /**
     * Row text comes from the widest STRING column's cell value; with no STRING column the
     * superclass decides.
     */
    @Override
    public String toText(Object row) {
        final Column longestStringColumn = getLongestStringColumn();
        if (longestStringColumn != null) {
            final Object cell = longestStringColumn.getCellValue(unwrapValue(row));
            return cell.toString();
        }
        else {
            return super.toText(row);
        }
    }

    /**
     * Only a width above 0 can be chosen, and on equal widths the earlier column is kept; for
     * example, widths 80, 120 and 120 pick the second column.
     */
    protected Column getLongestStringColumn() {
        int max = 0;
        Column found = null;
        for (Object info1 : columns) {
            Column info = (Column) info1;
            if (info.getCellType() == ColumnType.STRING) {
                if (info.getDefaultWidth() > max) {
                    max = info.getDefaultWidth();
                    found = info;
                }
            }
        }
        return found;
    }
}
