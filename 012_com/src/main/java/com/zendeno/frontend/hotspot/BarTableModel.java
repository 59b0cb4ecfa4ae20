/*
 * Table model for a three-column hot spot table showing a row name, a difference bar and a base
 * bar. Subclasses supply the row names, titles, values and units. reloadSettings reads the owner
 * panel's selected item to decide whether the difference column shows values or percentages and
 * whether zero-difference rows are kept. filter drops rows and measures the range of the remaining
 * difference values, then pushes that range into the shared difference renderer so the bars are
 * scaled to those rows. getValueAt loads each cell's value into its column renderer, and
 * RowComparator orders rows by the current sort column.
 */
package com.zendeno.frontend.hotspot;

import com.app.ui.TableRenderers;
import com.app.ui.cells.StringMatcher;
import com.zendeno.frontend.comparison.view.model.ComparisonValue;
import com.zendeno.frontend.settings.DifferenceSettings;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.config.settings.SettingsSource;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.tables.MeasureUnit;
import com.zendeno.frontend.table.SortableTableModel;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class BarTableModel extends SortableTableModel {
    /**
     * Column positions chain from the name column, so the table has three columns: name 0,
     * difference 1, base 2.
     */
    protected static final int IDX_NAME = 0;
    protected static final int IDX_DIFFERENCE = IDX_NAME + 1;
    protected static final int IDX_BASE = IDX_DIFFERENCE + 1;
    protected static final int COLUMNS = IDX_BASE + 1;

    /**
     * Preferred and minimum pixel widths; getColumnWidth uses COL_MIN_WIDTH_BAR as the preferred
     * width of the base column.
     */
    private static final int COL_WIDTH_NAME = 300;
    private static final int COL_WIDTH_BAR = 400;
    private static final int COL_MIN_WIDTH_NAME = 50;
    private static final int COL_MIN_WIDTH_BAR = 100;

    /**
     * One renderer per column, shared by all rows; each bar renderer holds the last value bound to
     * it.
     */
    private TableRenderers.StyledCellRenderer nameRenderer;
    private BarCellRenderer diffRenderer;
    private BarCellRenderer baseRenderer;

    /**
     * Difference column as created by createColumn; the bar renderer reads its width to size bars,
     * and it stays null until that column is created.
     */
    private TableColumn barColumn;

    private HotSpotBasePanel ownerPanel;

    /**
     * Selects absolute values or percentages for sorting and scaling the difference column; set by
     * reloadSettings.
     */
    private SortBy diffDisplayType;

    private boolean showZeroValues;


    public BarTableModel(HotSpotBasePanel owner) {
        super(owner);
        ownerPanel = owner;

        nameRenderer = new TableRenderers.StyledCellRenderer(SwingConstants.LEFT, false, true);
        diffRenderer = new BarCellRenderer(this, null);

        baseRenderer = new BarCellRenderer(this, null);
        // With rightAligned false the base renderer never computes or attaches a bar, so the base
        // column shows text only.
        baseRenderer.setRightAligned(false);
        baseRenderer.setIncludeZero(false);

        // Runs last so both renderers exist before their display mode and unit are set.
        reloadSettings();
    }

    /**
     * Rows are matched against the filter text on their name alone.
     */
    protected boolean matches(Object o, String filter) {
        return StringMatcher.matches(getRowName(o), filter, false);
    }

    public TableColumn getBarColumn() {
        return barColumn;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Indexes past the row count give null instead of reading past the rows.
        if (rowIndex >= getRowCount()) {
            return null;
        }

        // The name renderer is shared, so its highlight is reset on every call: only the row equal
        // to selectedRow gets getHeaderText() as its highlight.
        if (rowIndex == selectedRow)
            nameRenderer.setHighlight(getHeaderText());
        else
            nameRenderer.setHighlight(null);

        Object o = getRow(rowIndex);

        switch (columnIndex) {
        case IDX_NAME:
            return getRowName(o);

        case IDX_DIFFERENCE:
            // The renderer paints the value stored here, not the one the table hands it, so this
            // binding has to happen for the same cell right before it is rendered.
            return bindRenderer(getDiffValue(o), diffRenderer, getDiffFormat());

        case IDX_BASE:
            return bindRenderer(getBaseValue(o), baseRenderer, getBaseFormat());

        default:
            throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    /**
     * Sets the unit and value on the renderer and returns the value unchanged, so it also serves
     * as the cell value.
     */
    private Object bindRenderer(ComparisonValue val, BarCellRenderer renderer, MeasureUnit measure) {
        renderer.setMeasureUnit(measure);
        renderer.setValue(val);
        return val;
    }


    public int getColumnCount() {
        return COLUMNS;
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
        case IDX_NAME:
            return getNameTitle();

        case IDX_DIFFERENCE:
            return getDiffTitle();

        case IDX_BASE:
            return getBaseTitle();

        default:
            throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    public TableCellRenderer getCellRenderer(int columnIndex) {
        switch (columnIndex) {
        case IDX_NAME:
            return nameRenderer;

        case IDX_DIFFERENCE:
            return diffRenderer;

        case IDX_BASE:
            return baseRenderer;

        default:
            throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    protected abstract ComparisonValue getDiffValue(Object o);

    protected abstract ComparisonValue getBaseValue(Object o);

    protected abstract String getRowName(Object o);

    protected abstract String getNameTitle();

    protected abstract String getDiffTitle();

    protected abstract String getBaseTitle();

    protected abstract MeasureUnit getDiffFormat();

    protected abstract MeasureUnit getBaseFormat();

    /**
     * Captures the difference column when the base class creates it, so BarCellRenderer can size
     * bars to its current width.
     */
    protected TableColumn createColumn(int i) {
        TableColumn col = super.createColumn(i);
        if (i == IDX_DIFFERENCE)
            barColumn = col;
        return col;
    }

    protected Comparator<Object> createComparator() {
        return new RowComparator();
    }

    /**
     * Compares rows by whatever column the table is sorted on at the time of each call, reading
     * values through the enclosing model.
     */
    public class RowComparator implements Comparator<Object> {
        final BarTableModel table;

        public RowComparator() {
            table = BarTableModel.this;
        }

        public int compare(Object o1, Object o2) {
            return compareBy(o1, o2, table.getSortColumn());
        }

        /**
         * Returns a result already adjusted for sort direction; an unknown column gives 0.
         */
        private int compareBy(Object o1, Object o2, int col) {
            int result = 0;

            switch (col) {
            case IDX_NAME:
                String n1 = table.getRowName(o1);
                String n2 = table.getRowName(o2);
                // A missing name on either side makes the rows equal, returning before the
                // direction is applied.
                if (n1 == null || n2 == null)
                    return 0;
                result = n1.compareTo(n2);
                break;

            case IDX_BASE:
                // Equal base totals fall back to the name. The recursive call already applies the
                // direction and the multiply below applies it again, so name ties come out
                // ascending in both directions.
                result = compareLong(table.getBaseValue(o1).getAbsolute(), table.getBaseValue(o2).getAbsolute());
                if (result == 0)
                    result = compareBy(o1, o2, IDX_NAME);
                break;

            case IDX_DIFFERENCE:
                // Compares the same measure the bars show: absolute difference for VALUES,
                // percentage for PERCENTAGES.
                switch (diffDisplayType) {
                case VALUES:
                    result = compareLong(table.getDiffValue(o1).getAbsolute(), table.getDiffValue(o2).getAbsolute());
                    break;

                case PERCENTAGES:
                    result = compareFloat(table.getDiffValue(o1).getPercent(), table.getDiffValue(o2).getPercent());
                    break;

                default:
                    throw new AssertionError(diffDisplayType);
                }
                if (result == 0)
                     result = compareBy(o1, o2, IDX_NAME);
                break;
            }
            // Flips the sign for descending sorts; compareLong and compareFloat pre-flip their
            // zero cases so zero rows still end up last.
            return result * (table.isSortDescending() ? -1 : 1);
        }

        /**
         * Identity equality: two comparator instances are never equal.
         */
        public boolean equals(Object obj) {
            return obj == this;
        }

        /**
         * Nonzero values are ordered largest first before the direction is applied, e.g. 5 against
         * 3 gives -1, which compareBy turns into 1 for a descending sort.
         */
        protected int compareLong(long i1, long i2) {
            // zero values are always placed last, whatever the sort direction
            if (i1 == 0 && i2 == 0)
                return 0;
            if (i1 == 0)
                return table.isSortDescending() ? -1 : 1;
            else
                if (i2 == 0)
                    return table.isSortDescending() ? 1 : -1;
                else
                    if (i1 > i2)
                        return -1;
                    else
                        if (i1 < i2)
                            return 1;
                        else
                            return 0;
        }

        /**
         * Same ordering as compareLong, applied to percentages; an exact zero sorts last in either
         * direction.
         */
        private int compareFloat(float f1, float f2) {
            if (f1 == 0 && f2 == 0)
                return 0;
            if (f1 == 0)
                return table.isSortDescending() ? -1 : 1;
            else
                if (f2 == 0)
                    return table.isSortDescending() ? 1 : -1;
                else
                    if (f1 > f2)
                        return -1;
                    else
                        if (f1 < f2)
                            return 1;
                        else
                            return 0;
        }

    }

    /**
     * Keeps rows whose absolute difference is nonzero, or every row when showZeroValues is set,
     * and returns them in a new list. Meanwhile it gathers the bar range in the current display
     * measure and the absolute range used to measure text width, then hands both to the difference
     * renderer.
     */
    protected ArrayList<? extends Object> filter(ArrayList<? extends Object> rows) {
        ArrayList<Object> filtered = new ArrayList<Object>();
        // All bounds start at 0, so the range always includes zero: differences 30 and 80 give min
        // 0 and max 80, which puts the zero line at the left edge.
        long max = 0;
        long min = 0;
        long absMin = 0;
        long absMax = 0;

        for (Object o : rows) {
            ComparisonValue value = getDiffValue(o);
            long absolute = value.getAbsolute();
            if (absolute == 0 && !showZeroValues)
                continue;

            filtered.add(o);
            long val;
            switch (diffDisplayType) {
            case VALUES:
                val = absolute;
                break;

            case PERCENTAGES:
                float percent = value.getPercent();
                // Percentages are scaled by 100 and truncated to a long, so 1.5f becomes 150; an
                // infinite percent counts as 0 so it cannot stretch the range.
                if (Float.isInfinite(percent))
                    val = 0;
                else
                    val = (long) (percent * 100);
                break;

            default:
                throw new AssertionError(diffDisplayType);
            }
            max = Math.max(max, val);
            min = Math.min(min, val);
            absMax = Math.max(absMax, absolute);
            absMin = Math.min(absMin, absolute);
        }
        // Units are set before setRange because the renderer formats sample texts with them to
        // measure the widest label.
        diffRenderer.setMeasureUnit(getDiffFormat());
        baseRenderer.setMeasureUnit(getBaseFormat());

        diffRenderer.setRange(min, max, absMin, absMax);

        return filtered;
    }

    /**
     * Preferred widths in pixels: 300 for names, 400 for the difference bar and 100 for base.
     */
    protected int getColumnWidth(int column) {
        switch (column) {
        case IDX_NAME:
            return COL_WIDTH_NAME;

        case IDX_DIFFERENCE:
            return COL_WIDTH_BAR;

        case IDX_BASE:
            return COL_MIN_WIDTH_BAR;

        default:
            throw new IllegalArgumentException("column " + column);
        }
    }

    /**
     * Every column shares the same 50-pixel minimum width.
     */
    protected int getColumnMinWidth(int column) {
        return COL_MIN_WIDTH_NAME;
    }

    /**
     * Tables start sorted by difference.
     */
    protected int defaultSortColumn() {
        return IDX_DIFFERENCE;
    }

    /**
     * The owner panel's selected item is cast to both DifferenceSettings and SettingsSource, so it
     * must implement both. The display type and zero flag take effect on the next filter and sort,
     * while the renderers get the mode and unit at once.
     */
    public void reloadSettings() {
        ConfigNode item = ownerPanel.getSelectedItem();
        DifferenceSettings dummy = (DifferenceSettings) item;
        diffDisplayType = dummy.getDifferenceDisplayType();
        showZeroValues = dummy.isShowZeroValues();
        diffRenderer.setDisplayMode(diffDisplayType);
        Unit unit = ((SettingsSource) item).getSettings();
        diffRenderer.setUnit(unit);
        baseRenderer.setUnit(unit);
    }

    /**
     * In full-width mode the renderer uses a fixed 1000-pixel bar width instead of the column
     * width.
     */
    public boolean isFullWidth() {
        return ownerPanel.isFullWidth();
    }

}
