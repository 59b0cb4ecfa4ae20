/*
 * Three-column table model with a name column, a left bar column and an optional right bar column;
 * subclasses supply the values, names, types and scales. filterRows drops rows for which
 * isFiltered holds and records the largest and summed left values, which size the left bar, and
 * setRows first hands the unit scales to both bar renderers. Each bar column has one renderer and
 * one reused BarValue, which getValueAt rewrites for every cell it returns. RowComparator sorts by
 * the current sort column, with numeric columns largest first.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.table.AbstractTablePanel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.chart.options.UnitFamily;
import com.sylanex.ui.widgets.CellRenderers;
import com.sylanex.ui.widgets.search.HighlightRenderer;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.sylanex.ui.widgets.search.TableSearch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base class for a measured table.
 */
public abstract class MeasuredTableModel extends SortableTableModel {
    /**
     * COLUMN_RIGHT is the last index, so dropping it from the count hides the right column without
     * renumbering the others.
     */
    protected final static int COLUMN_COUNT = 3;
    public final static int COLUMN_NAME = 0;
    public final static int COLUMN_LEFT = 1;
    public final static int COLUMN_RIGHT = 2;
    /**
     * Derived once, when the class loads, from a new JTable's default row height minus 5.
     */
    private final static int ROW_HEIGHT = new JTable().getRowHeight() - 5;
    private final static int MIN_WIDTH = 50;
    private final static int NAME_WIDTH = 300;
    private final static int DEFAULT_WIDTH = 400;
    private final static int RIGHT_WIDTH = 120;

    private CellRenderers.TextRenderer nameRenderer;
    private HighlightRenderer altRenderer;
    private BarRenderer leftBar;
    private BarRenderer rightBar;
    private TableColumn leftColumn;
    private TableColumn rightColumn;

    private boolean showRight;

    /**
     * Sums over the rows kept by the last filterRows; clear resets both to zero.
     */
    private long totalLeft;
    private long totalRight;

    public MeasuredTableModel(AbstractTablePanel owner, boolean showRight) {
        super(owner);

        this.showRight = showRight;

        nameRenderer = new CellRenderers.TextRenderer(SwingConstants.LEFT, false, true);
        nameRenderer.setAlternateRows(usesAlternateRows());

        altRenderer = new HighlightRenderer();
        altRenderer.setAlternateRows(usesAlternateRows());

        leftBar = new BarRenderer(this, ROW_HEIGHT, null);
        rightBar = new BarRenderer(this, ROW_HEIGHT, null);
        // The right bar draws neither a label nor a border.
        rightBar.setLabelVisible(false);
        rightBar.setBordered(false);
    }

    protected boolean usesAlternateRows() {
        return false;
    }

    @Override
    public void clear() {
        totalLeft = totalRight = 0;
        super.clear();
    }

    @Override
    public void setRows(ArrayList<?> rows) {
        leftBar.setScale(getSizeRoot());
        rightBar.setScale(getCountRoot());
        super.setRows(rows);
    }

    protected abstract UnitFamily getCountRoot();

    protected abstract UnitFamily getSizeRoot();

    @Override
    protected boolean matchesRow(Object row, String filter) {
        return SearchMatcher.matches(SearchMatcher.normalize(getRowName(row)), filter, false);
    }

    public TableColumn getLeftColumn() {
        return leftColumn;
    }

    public TableColumn getRightColumn() {
        return rightColumn;
    }

    public boolean usesAltRenderer() {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex >= getRowCount())
            return null;

        // The shared name renderer's highlight text is switched on each call, so it holds the
        // setting for the row asked for last.
        if (rowIndex == selectedRow)
            nameRenderer.setHighlightText(getTitle());
        else
            nameRenderer.setHighlightText(null);

        Object row = getRow(rowIndex);

        switch (columnIndex) {
            case COLUMN_NAME:
                return getRowName(row);
            case COLUMN_LEFT:
                // The left cell merges the left value and the extra value into one bar value;
                // ObjectSizeTableModel gives the node size and 0.
                long counts = getLeftValue(row);
                long size = getExtraValue(row);
                return createBarValue(counts, size, leftBar, getLeftType(), true);
            case COLUMN_RIGHT:
                return createBarValue(getRightValue(row), 0, rightBar, getRightType(), true);
        }

        throw new IllegalArgumentException("column " + columnIndex);
    }

    /**
     * Returns the renderer's single BarValue after overwriting it, so the result is valid only
     * until the next call for the same bar; the parameter named left sets showRight, and both
     * callers pass true.
     */
    protected static Object createBarValue(long counts, long size, BarRenderer bar, ColumnType type, boolean left) {
        bar.setColumnType(type);
        BarRenderer.BarValue barValue = bar.getBarValue();
        barValue.setLeftValue(counts);
        barValue.setRightValue(size);
        barValue.setShowRight(left);
        return barValue;
    }

    @Override
    public int getColumnCount() {
        // Three columns when the right column is shown, two without it.
        return COLUMN_COUNT - (showRight ? 0 : 1);
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case COLUMN_NAME:
                return getFirstColumnName();
            case COLUMN_LEFT:
                return getLeftColumnName();
            case COLUMN_RIGHT:
                return getRightColumnName();
        }
        throw new IllegalArgumentException("column " + columnIndex);
    }

    @Override
    public TableCellRenderer createRenderer(int columnIndex) {
        switch (columnIndex) {
            case COLUMN_NAME:
                return getNameRenderer();
            case COLUMN_LEFT:
                return leftBar;
            case COLUMN_RIGHT:
                return rightBar;
        }
        throw new IllegalArgumentException("column " + columnIndex);
    }

    protected abstract long getLeftValue(Object row);

    protected abstract long getRightValue(Object row);

    protected abstract String getRowName(Object row);

    protected abstract long getExtraValue(Object row);

    protected abstract boolean isFiltered(Object row);

    protected abstract String getFirstColumnName();

    protected abstract String getLeftColumnName();

    protected abstract String getRightColumnName();

    protected abstract ColumnType getLeftType();

    protected abstract ColumnType getRightType();

    protected long getTotalLeft() {
        return totalLeft;
    }

    protected long getTotalRight() {
        return totalRight;
    }

    public TableCellRenderer getNameRenderer() {
        return usesAltRenderer() ? altRenderer : nameRenderer;
    }

    public BarRenderer getLeftBar() {
        return leftBar;
    }

    public BarRenderer getRightBar() {
        return rightBar;
    }

    @Override
    public TableSearch.Column[] getFilterTypes() {
        // Quick search uses the alternate renderer on column 0.
        return new TableSearch.Column[]{
                new TableSearch.Column(altRenderer, 0)
        };
    }

    @Override
    protected TableColumn createColumn(int modelIndex) {
        TableColumn column = super.createColumn(modelIndex);

        // Keeps the created left and right columns so that getLeftColumn and getRightColumn can
        // return them; both stay null until they are created.
        if (modelIndex == COLUMN_LEFT)
            leftColumn = column;
        else if (modelIndex == COLUMN_RIGHT)
            rightColumn = column;

        return column;
    }

    @Override
    protected Comparator<Object> createComparator() {
        return new RowComparator();
    }

    @Override
    protected ArrayList<?> filterRows(ArrayList<?> rows) {
        // total holds the largest left value and starts at 1, so the bar range never drops below
        // 1, even when every value is 0.
        long total = 1, totalSizes = 0, totalExtra = 0;

        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            Object row = iterator.next();

            if (isFiltered(row)) {
                // Removes from the list passed in and returns that same list.
                iterator.remove();
            } else {
                // With kept left values 5, 30 and 10, total ends at 30 and totalSizes at 45,
                // giving a bar range of 30 to 0 and a bar total of 45.
                long value = getLeftValue(row);
                total = Math.max(total, value);
                totalSizes += value;
                if (showRight)
                    totalExtra += getRightValue(row);
            }
        }

        // Types are re-read on every filtering pass, so a subclass whose types change with mode,
        // such as CountOrSizeTableModel, keeps the bars current.
        leftBar.setColumnType(getLeftType());
        rightBar.setColumnType(getRightType());
        // Only the left bar gets a total and a range here.
        leftBar.setTotal(Math.max(1, totalSizes));
        leftBar.setRange(total, 0);

        this.totalLeft = totalSizes;
        this.totalRight = totalExtra;
        return rows;
    }

    @Override
    protected int getColumnWidth(int column) {
        switch (column) {
            case COLUMN_NAME:
                return NAME_WIDTH;
            case COLUMN_LEFT:
                return DEFAULT_WIDTH;
            case COLUMN_RIGHT:
                return RIGHT_WIDTH;
        }
        throw new IllegalArgumentException("column " + column);
    }

    @Override
    protected int getMinColumnWidth(int column) {
        switch (column) {
        }
        // The switch has no cases, so every column's minimum width is MIN_WIDTH.
        return MIN_WIDTH;
    }

    @Override
    protected int getMaxColumnWidth(int column) {
        switch (column) {
            case COLUMN_RIGHT:
                // Only the right column gets a maximum width; the others return -1.
                return 1000;
        }
        return -1;
    }

    @Override
    protected int defaultSortColumn() {
        // Sorting starts on the left bar column.
        return COLUMN_LEFT;
    }

    public class RowComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            int result = 0;
            switch (getSortColumn()) {
                case COLUMN_NAME:
                    String nameA = getRowName(a);
                    String nameB = getRowName(b);

                    // If either name is null, the two rows compare as equal.
                    if (nameA != null && nameB != null) {
                        result = nameA.compareTo(nameB);
                    } else {
                        return 0;
                    }
                    break;
                case COLUMN_LEFT:
                    // compareLongs returns -1 when a is larger, so in the normal direction numeric
                    // columns list the largest value first while names sort A to Z.
                    result = compareLongs(getLeftValue(a), getLeftValue(b));
                    break;

                case COLUMN_RIGHT:
                    result = compareLongs(getRightValue(a), getRightValue(b));
                    break;
            }

            // Descending flips every result, so numeric columns run smallest first and names run Z
            // to A.
            return result * (isSortDescending() ? -1 : 1);
        }

        @Override
        public boolean equals(Object object) {
            return object == this;
        }

        protected int compareInts(int a, int b) {
            if (a > b)
                return -1;
            else if (a < b)
                return 1;
            return 0;
        }

        protected int compareLongs(long a, long b) {
            if (a > b)
                return -1;
            else if (a < b)
                return 1;
            return 0;
        }

        protected int compareFloats(float a, float b) {
            if (a > b)
                return -1;
            else if (a < b)
                return 1;
            return 0;
        }
    }
}
