/*
 * Table model for statistics rows with a name column, a bar-drawn size column and a bar-drawn
 * count column. Subclasses supply each row's name, values, headers, units and exclusion rule
 * through the abstract hooks. filter drops excluded rows and stores the largest and the summed
 * primary values in the size renderer. getValueAt then loads each row's values into the renderers'
 * bar counts for drawing. setRows points both bar renderers at the subclass data sources before
 * the base model receives the rows. Sorting goes through ColumnComparator, which reads the model's
 * sort column and direction on every comparison.
 */
package com.zendeno.frontend.tables;

import com.app.ui.TableRenderers.StyledCellRenderer;
import com.app.ui.cells.StringMatcher;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.view.detail.table.RenderContext;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.SortableTablePanel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class BaseStatsTable extends SortableTableModel
{
    /**
     * Full column count; getColumnCount subtracts one from it when showSizeColumn is false.
     */
    protected final static int COLUMN_COUNT = 3;
    /**
     * Computed once, when the class loads, from a throwaway JTable's default row height less 5
     * pixels; both bar renderers get this height.
     */
    private final static int CELL_HEIGHT = new JTable().getRowHeight() - 5;
    private final static int MIN_COLUMN_WIDTH = 50;

    protected final static int NAME_COLUMN = 0;
    protected final static int SIZE_COLUMN = 1;
    protected final static int COUNT_COLUMN = 2;

    private final static int NAME_COLUMN_WIDTH = 300;
    private final static int SIZE_COLUMN_WIDTH = 400;
    private final static int COUNT_COLUMN_WIDTH = 120;

    /**
     * Renderer for the name column, despite the field name; getValueAt switches its text between
     * the header text and null for each row fetched.
     */
    private StyledCellRenderer columnModel;

    private SizeBarCellRenderer valueRenderer;
    private SizeBarCellRenderer countRenderer;
    
    private TableColumn sizeColumn;

    /**
     * Copied from the constructor's haveMean; it only changes the result of getColumnCount.
     */
    private boolean showSizeColumn;

    public BaseStatsTable(SortableTablePanel panel, boolean haveMean)
    {
        super(panel);

        showSizeColumn = haveMean;

        columnModel = new StyledCellRenderer(2, false, true);
        valueRenderer = new SizeBarCellRenderer(this, CELL_HEIGHT, null);
        countRenderer = new SizeBarCellRenderer(this, CELL_HEIGHT, null);

        // The count bar is left-aligned and shows no percentage, while the value bar keeps the
        // renderer's own defaults.
        countRenderer.setRightAligned(false);
        countRenderer.setShowPercent(false);
    }

    /**
     * Synchronized, and the data sources are set first, so both renderers hold the subclass's
     * current sources before SortableTableModel takes the new rows.
     */
    public synchronized void setRows(ArrayList<? extends Object> rows)
    {
        valueRenderer.setDataSource(getPrimaryDataSource());
        countRenderer.setDataSource(getSecondaryDataSource());

        super.setRows(rows);
    }

    protected abstract Unit getSecondaryDataSource();

    protected abstract Unit getPrimaryDataSource();

    protected boolean matches(Object o, String pattern)
    {
        return StringMatcher.matches(getName(o), pattern, false);
    }

    /**
     * For the size column the bar renderer comes from the given model, which must be a
     * BaseStatsTable or the cast fails; fillBarCounts loads that renderer's counts from the
     * context row. Every other column is left to the superclass.
     */
    public Object getValue(RenderContext ctx, int column, SortableTableModel model)
    {
        if (column == SIZE_COLUMN)
        {
            SizeBarCellRenderer delegate = ((BaseStatsTable) model).valueRenderer;
            fillBarCounts(delegate, ctx);
            return delegate.getCounts();
        }

        return super.getValue(ctx, column, model);
    }

    public Object getValueAt(int row, int column)
    {
        // Rows past the end return null instead of reaching getRow.
        if (row >= getRowCount()) return null;

        // The name renderer's text follows the row being fetched: the header text for the selected
        // row, cleared for any other row.
        if (row == selectedRow)
            columnModel.setText(getHeaderText());
        else
            columnModel.setText(null);

        Object object = getRow(row);

        switch (column)
        {
            case NAME_COLUMN:
                return getName(object);

            case SIZE_COLUMN:
                return buildCell(getPrimaryValue(object), getPartialValue(object), valueRenderer, getPrimaryUnit());

            case COUNT_COLUMN:
                // Count cells carry no partial value, so only the total part of their bar is set.
                return buildCell(getSecondaryValue(object), 0, countRenderer, getSecondaryUnit());

            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    /**
     * Sets the unit on the renderer, writes the total and partial into the renderer's counts
     * object and returns that object as the cell value; the renderer then draws from it.
     */
    private Object buildCell(long value, long partialValue, SizeBarCellRenderer delegate, MeasureUnit unit)
    {
        delegate.setUnit(unit);
        SizeBarCellRenderer.BarCounts counts = delegate.getCounts();
        counts.setTotal(value);
        counts.setPartial(partialValue);
        return counts;
    }

    /**
     * Example: with showSizeColumn false this gives 3 - 1 = 2, so only indices 0 and 1 (name and
     * size) remain and COUNT_COLUMN, index 2, is no longer reported.
     */
    public int getColumnCount()
    {
        return COLUMN_COUNT - (showSizeColumn ? 0 : 1);
    }

    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case NAME_COLUMN:
                return getNameHeader();
            case SIZE_COLUMN:
                return getPrimaryHeader();
            case COUNT_COLUMN:
                return getSecondaryHeader();
            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    /**
     * Each column index maps to one fixed renderer instance; any index other than 0 to 2 throws.
     */
    public TableCellRenderer getCellRenderer(int column)
    {
        switch (column)
        {
            case NAME_COLUMN:
                return columnModel;
            case SIZE_COLUMN:
                return valueRenderer;
            case COUNT_COLUMN:
                return countRenderer;
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    /**
     * Null until createColumn has been called for SIZE_COLUMN.
     */
    public TableColumn getSizeColumn()
    {
        return sizeColumn;
    }

    protected abstract long getPrimaryValue(Object o);

    protected abstract long getSecondaryValue(Object o);

    protected abstract String getName(Object o);

    protected abstract long getPartialValue(Object o);

    protected abstract boolean isExcluded(Object o);

    protected abstract String getNameHeader();

    protected abstract String getPrimaryHeader();

    protected abstract String getSecondaryHeader();

    protected abstract MeasureUnit getPrimaryUnit();

    protected abstract MeasureUnit getSecondaryUnit();

    protected TableColumn createColumn(int columnIndex)
    {
        TableColumn column = super.createColumn(columnIndex);

        if (columnIndex == SIZE_COLUMN)
        {
            sizeColumn = column;
        }

        return column;
    }

    protected Comparator<Object> createComparator()
    {
        return new ColumnComparator();
    }

    // Removes excluded rows and computes the totals for the size bars.
    protected ArrayList<? extends Object> filter(ArrayList<? extends Object> list)
    {
        // localTotal starts at 1 and grandTotal is floored at 1, so neither total is below 1, even
        // for an empty list. Example: values 5, 20 and 3 give localTotal 20 and globalTotal 28.
        long localTotal = 1;
        long globalTotal = 0;

        for (Iterator<? extends Object> it = list.iterator(); it.hasNext();)
        {
            Object object = it.next();

            if (isExcluded(object))
            {
                // Excluded rows are removed from the caller's list in place, and that same list is
                // returned.
                it.remove();
                continue;
            }

            long value = getPrimaryValue(object);

            localTotal = Math.max(localTotal, value);
            globalTotal += value;
        }

        valueRenderer.setUnit(getPrimaryUnit());
        countRenderer.setUnit(getSecondaryUnit());

        valueRenderer.setGrandTotal(Math.max(1, globalTotal));
        valueRenderer.setTotal(localTotal);

        return list;
    }

    protected int getColumnWidth(int columnIndex)
    {
        switch (columnIndex)
        {
            case NAME_COLUMN:
                return NAME_COLUMN_WIDTH;
            case SIZE_COLUMN:
                return SIZE_COLUMN_WIDTH;
            case COUNT_COLUMN:
                return COUNT_COLUMN_WIDTH;
            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    /**
     * Every column gets the same 50-pixel minimum.
     */
    protected int getColumnMinWidth(int columnIndex)
    {
        switch (columnIndex)
        {
            default:
                return MIN_COLUMN_WIDTH;
        }
    }

    protected int defaultSortColumn()
    {
        return SIZE_COLUMN;
    }

    /**
     * Sets the bar's own total to the row's primary value, then copies the grand total and the
     * largest-row total from this table's valueRenderer, so the bar is scaled against the values
     * filter computed.
     */
    protected void fillBarCounts(SizeBarCellRenderer delegate, RenderContext ctx)
    {
        delegate.getCounts().setTotal(getPrimaryValue(ctx.getObject()));
        delegate.setGrandTotal(valueRenderer.getGrandTotal());
        delegate.setTotal(valueRenderer.getTotal());
    }

    /**
     * Holds the outer table and asks it for the sort column and direction on each call, so a
     * comparator built earlier follows later sort changes.
     */
    public class ColumnComparator implements Comparator<Object>
    {
        final BaseStatsTable table;

        public ColumnComparator()
        {
            table = BaseStatsTable.this;
        }

        public int compare(Object o1, Object o2)
        {
            int result = 0;
            // A sort column other than the three known columns leaves result at 0, so all rows
            // compare equal.
            switch (table.getSortColumn())
            {
                case NAME_COLUMN:
                    String name1 = table.getName(o1);
                    String name2 = table.getName(o2);
                    // A null name on either side makes the pair equal, and the method returns
                    // before the direction is applied.
                    if (name1 == null || name2 == null) return 0;
                    result = name1.compareTo(name2);
                    break;

                case SIZE_COLUMN:
                    result = compareLongs(table.getPrimaryValue(o1), table.getPrimaryValue(o2));
                    break;

                case COUNT_COLUMN:
                    result = compareLongs(table.getSecondaryValue(o1), table.getSecondaryValue(o2));
                    break;
            }

            // The direction flag only flips the sign; a tie stays 0.
            return result * (table.isSortDescending() ? -1 : 1);
            
        }

        /**
         * Equality is identity, so two comparators are never equal to each other.
         */
        public boolean equals(Object obj)
        {
            return obj == this;
        }

        protected int compareInts(int v1, int v2)
        {
            if (v1 > v2) return -1;
            if (v1 < v2) return 1;
            return 0;
        }

        /**
         * Returns -1 when v1 is larger, so with the descending flag off the larger values sort
         * first, and the flag reverses that order.
         */
        protected int compareLongs(long v1, long v2)
        {
            if (v1 > v2) return -1;
            if (v1 < v2) return 1;
            return 0;
        }
    }
}
