/*
 * Base table model for metric rows with a name column, a self-value column and an optional total
 * column. filterRows drops hidden rows, sums the self and total values and tracks the largest self
 * value, then scales the self bar renderer from those numbers. getValueAt answers name cells with
 * strings and value cells with BarData filled in through the column's BarCellRenderer, while
 * RowComparator orders rows by the current sort column. Subclasses supply row values, names,
 * headers, unit families and call trees.
 */
package com.zendeno.frontend.i.a.table;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchColumn;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class AbstractMetricTableModel extends MonitorTableModel
{
    /**
     * Dropping the total column works by subtracting one from this count, which removes only the
     * last index, COL_TOTAL.
     */
    protected static final int COLUMN_COUNT = 3;

    public static final int COL_NAME = 0;

    public static final int COL_SELF = 1;

    public static final int COL_TOTAL = 2;

    /**
     * Evaluated once when the class loads, from a fresh JTable's default row height, and passed as
     * the bar height to both bar renderers.
     */
    private static final int ROW_HEIGHT = new JTable().getRowHeight() - 5;

    private static final int DEFAULT_COLUMN_WIDTH = 50;

    private static final int NAME_COLUMN_WIDTH = 300;

    private static final int VALUE_COLUMN_WIDTH = 400;

    private static final int COUNT_COLUMN_WIDTH = 120;

    private StyledCellRenderer nameRenderer;

    private SearchCellRenderer barRenderer;

    private BarCellRenderer selfBar;

    private BarCellRenderer totalBar;

    private TableColumn valueColumn;

    private TableColumn totalColumn;

    private boolean showTotalColumn;

    /**
     * sumValue and sumSecondary are written by filterRows and zeroed by clearRows; maxValue is
     * written only by filterRows.
     */
    private long sumValue;

    private long sumSecondary;

    private long maxValue;

    /**
     * supportsBars runs during this constructor, before a subclass's field initializers, so an
     * override must not depend on its own fields.
     */
    public AbstractMetricTableModel(TableMonitorPanel tableMonitorPanel, boolean showTotals)
    {
        super(tableMonitorPanel);

        showTotalColumn = showTotals;
        nameRenderer = new StyledCellRenderer(JLabel.LEFT, false, true);
        nameRenderer.setStyledText(supportsBars());
        barRenderer = new SearchCellRenderer();
        barRenderer.setHighlighting(supportsBars());
        selfBar = new BarCellRenderer(this, ROW_HEIGHT, null);
        totalBar = new BarCellRenderer(this, ROW_HEIGHT, null);
        // Unlike the self bar, the total bar is left-aligned and shows no percentage.
        totalBar.setRightAligned(false);
        totalBar.setPercentVisible(false);
    }

    protected boolean supportsBars()
    {
        return false;
    }

    @Override
    public void clearRows()
    {
        sumValue = 0;
        sumSecondary = 0;
        super.clearRows();
    }

    @Override
    public void setRows(ArrayList newRows)
    {
        // Both bar renderers get their current unit families before the new rows reach the
        // superclass.
        selfBar.setMetric(getSelfNode());
        totalBar.setMetric(getTotalNode());
        super.setRows(newRows);
    }

    protected abstract UnitFamily getTotalNode();

    protected abstract UnitFamily getSelfNode();

    @Override
    protected boolean matchesText(Object rowData, String prefix)
    {
        // Braces are stripped from the row name before the prefix match.
        return SearchMatcher.matches(SearchMatcher.stripBraces(getRowName(rowData)), prefix, false);
    }

    public TableColumn getValueColumn()
    {
        return valueColumn;
    }

    public TableColumn getTotalColumn()
    {
        return totalColumn;
    }

    public boolean isCustomSortable()
    {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Indices at or past the row count yield null rather than an exception.
        if (rowIndex >= getRowCount()) {
            return null;
        }
        // The shared name renderer gets search text only while the selected row is fetched, and it
        // is cleared for every other row.
        if (rowIndex == selectedRow) {
            nameRenderer.setSearchText(getPreferenceKey());
        }
        else {
            nameRenderer.setSearchText(null);
        }
        Object currentRow = getRow(rowIndex);
        switch (columnIndex) {
            case COL_NAME:
                return getRowName(currentRow);

            case COL_SELF:
                // Here the secondary value becomes the bar's total; the total column passes 0
                // instead.
                return fillCell(getSelfValue(currentRow), getSecondaryValue(currentRow), selfBar,
                                getSelfTree(), true);

            case COL_TOTAL:
                return fillCell(getTotalValue(currentRow), 0, totalBar, getTotalTree(), true);

            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    /**
     * Points the renderer at the call tree, writes the value, total and visibility into the
     * renderer's BarData, and returns that object as the cell value.
     */
    protected static Object fillCell(long value, long total, BarCellRenderer cellRenderer, CallTree tree,
                            boolean visible)
    {
        cellRenderer.setValueMetric(tree);
        BarData barData = cellRenderer.getBarData();
        barData.setValue(value);
        barData.setTotal(total);
        barData.setVisible(visible);
        return barData;
    }

    @Override
    public int getColumnCount()
    {
        // For example, with showTotals false this returns 3 - 1 = 2, which hides COL_TOTAL.
        return COLUMN_COUNT - (showTotalColumn ? 0 : 1);
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        switch (columnIndex) {
            case COL_NAME:
                return getNameHeader();

            case COL_SELF:
                return getValueHeader();

            case COL_TOTAL:
                return getTotalHeader();

            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    @Override
    public TableCellRenderer getColumnRenderer(int columnIndex)
    {
        switch (columnIndex) {
            case COL_NAME:
                return getNameRenderer();

            case COL_SELF:
                return selfBar;

            case COL_TOTAL:
                return totalBar;

            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    protected abstract long getSelfValue(Object rowData);

    protected abstract long getTotalValue(Object rowData);

    protected abstract String getRowName(Object rowData);

    protected abstract long getSecondaryValue(Object rowData);

    protected abstract boolean isHidden(Object rowData);

    protected abstract String getNameHeader();

    protected abstract String getValueHeader();

    protected abstract String getTotalHeader();

    protected abstract CallTree getSelfTree();

    protected abstract CallTree getTotalTree();

    protected long getSumValue()
    {
        return sumValue;
    }

    protected long getSumSecondary()
    {
        return sumSecondary;
    }

    public TableCellRenderer getNameRenderer()
    {
        // isCustomSortable is false here, so the plain styled name renderer is used unless a
        // subclass overrides it.
        return isCustomSortable() ? (TableCellRenderer) barRenderer : nameRenderer;
    }

    public BarCellRenderer getSelfBar()
    {
        return selfBar;
    }

    public BarCellRenderer getTotalBar()
    {
        return totalBar;
    }

    @Override
    public SearchColumn[] getSearchColumns()
    {
        // Quick search covers only the name column and uses barRenderer for it.
        return new SearchColumn[] { new SearchColumn(barRenderer, COL_NAME) };
    }

    @Override
    protected TableColumn createColumn(int n)
    {
        // References to the self and total columns are kept as those columns are created;
        // getValueColumn and getTotalColumn return null before then.
        TableColumn tableColumn = super.createColumn(n);
        if (n == COL_SELF) {
            valueColumn = tableColumn;
        }
        else if (n == COL_TOTAL) {
            totalColumn = tableColumn;
        }
        return tableColumn;
    }

    @Override
    protected Comparator createComparator()
    {
        return new RowComparator(this);
    }

    @Override
    protected ArrayList filterRows(ArrayList rows)
    {
        // Starting at 1 keeps the bar scale above zero; for example, self values 0 and 0 still
        // give a maximum of 1.
        long maxValue = 1;
        long totalValues = 0;
        long totalSecondaryValues = 0;
        Iterator j3dIterator = rows.iterator();
        while (j3dIterator.hasNext()) {
            Object next = j3dIterator.next();
            // Hidden rows are removed in place from the passed list, which is also the list
            // returned.
            if (isHidden(next)) {
                j3dIterator.remove();
            }
            else {
                long selfValue = getSelfValue(next);
                maxValue = Math.max(maxValue, selfValue);
                totalValues += selfValue;
                if (showTotalColumn) {
                    // Total values are summed only when the total column is shown; otherwise
                    // sumSecondary stays 0.
                    totalSecondaryValues += getTotalValue(next);
                }
            }
        }
        this.maxValue = maxValue;
        selfBar.setValueMetric(getSelfTree());
        totalBar.setValueMetric(getTotalTree());
        // Example: visible self values 3 and 7 give a bar total of max(1, scaleValue(10)) and a
        // maximum of roundValue(7), which is 10 and 7 with the identity hooks.
        selfBar.setTotal(Math.max(1, scaleValue(totalValues)));
        selfBar.setValues(roundValue(maxValue), 0);
        sumValue = totalValues;
        sumSecondary = totalSecondaryValues;
        return rows;
    }

    protected long getMaxValue()
    {
        return maxValue;
    }

    /**
     * Identity hooks that subclasses may override to scale the self total and round the maximum
     * before they reach the self bar.
     */
    protected long scaleValue(long values)
    {
        return values;
    }

    protected long roundValue(long values)
    {
        return values;
    }

    @Override
    protected int getColumnWidth(int n)
    {
        switch (n) {
            case COL_NAME:
                return NAME_COLUMN_WIDTH;

            case COL_SELF:
                return VALUE_COLUMN_WIDTH;

            case COL_TOTAL:
                return COUNT_COLUMN_WIDTH;

            default:
                throw new IllegalArgumentException("column " + n);
        }
    }

    @Override
    protected int getColumnMinWidth(int column)
    {
        return DEFAULT_COLUMN_WIDTH;
    }

    @Override
    protected int getColumnMaxWidth(int column)
    {
        // The total column is capped at 1000, and every other column returns -1.
        switch (column) {
            case COL_TOTAL:
                return 1000;

            default:
                return -1;
        }
    }

    @Override
    protected int getDefaultSortColumn()
    {
        // Rows sort by COL_SELF by default.
        return 1;
    }
}
