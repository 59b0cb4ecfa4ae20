/*
 * Abstract description of one table column: subclasses say how to pull a cell value out of a row
 * object and which ColumnType it has, and this class derives the renderer, width limits, search
 * matching, sort order and a running long total from that. The constructor runs init, so
 * createRenderer, getCellType, getDefaultWidth, getMaxRows and isWrapping are called before any
 * subclass field is assigned. A subclass that needs its own state first returns false from
 * shouldInit and must call init itself, otherwise the renderer stays null. Totals grow through
 * accumulate and are cleared by resetSum.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchMatcher;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public abstract class Column {
    private String name;
    private HighlightTableCellRenderer renderer;
    private int textWidth;
    private int minWidth;
    private int maxWidth;
    private boolean searchable;
    private boolean exportable;
    private int columnIndex;
    private long sum;

    protected Column(String name) {
        this.name = name;

        if (shouldInit()) {
            init();
        }
    }

    protected boolean shouldInit() {
        return true;
    }

    protected void init() {
        renderer = createRenderer();

        if ((renderer instanceof StyledCellRenderer) && isWrapping()) {
            ((StyledCellRenderer)renderer).setStyledText(true);
        }

        textWidth = SortHeaderRenderer.measureHeaderWidth(name);

        // Example: a header measuring 140 pixels with the default width of 100 gives minWidth 140,
        // while a 60-pixel header gives 100.
        minWidth = Math.max(textWidth, getDefaultWidth());

        // A getMaxRows of -1 means no upper bound and stores -1; otherwise the cap is minWidth
        // times the row count, so with the default of 1 row maxWidth equals minWidth.
        int maxLines = getMaxRows();
        if (maxLines == -1) {
            maxWidth = -1;
        } else {
            maxWidth = minWidth * maxLines;
        }
    }

    public int getColumnSpan() {
        return 1;
    }

    public Column setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public Column setExportable(boolean exportable) {
        this.exportable = exportable;
        return this;
    }

    public boolean isExportable() {
        return exportable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public final TableCellRenderer getRenderer() {
        return renderer;
    }

    /**
     * Passes search text to the renderer for highlighting, so init must have run before this is
     * called.
     */
    public void setText(String text) {
        renderer.setSearchText(text);
    }

    public final int getMinWidth() {
        return minWidth;
    }

    public int getTextWidth() {
        return textWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    protected int getDefaultWidth() {
        return 100;
    }

    protected int getMaxRows() {
        return 1;
    }

    public boolean isFilterable() {
        return false;
    }

    public String getTooltip(TableModelAdapter tableModel) {
        return null;
    }

    /**
     * A null cell value never matches; otherwise the value's toString is tested by SearchMatcher
     * with the given exact flag.
     */
    public boolean matches(Object value, String text, boolean exact) {
        Object columnValue = getCellValue(value);
        return (columnValue != null) && SearchMatcher.matches(columnValue.toString(), text, exact);
    }

    public int compare(Object value, Object other) {
        return compareValues(getCellValue(value), getCellValue(other));
    }

    /**
     * Nulls sort first: (null, x) gives -1, (x, null) gives 1 and two nulls give 0. Two
     * Comparables use their natural order; any other pair is compared by toString.
     */
    protected int compareValues(Object value, Object other) {
        if ((value == null) && (other == null)) {
            return 0;
        }

        if (value == null) {
            return -1;
        }

        if (other == null) {
            return 1;
        }

        if ((value instanceof Comparable) && (other instanceof Comparable)) {
            return compareComparables((Comparable)value, (Comparable)other);
        }

        return value.toString().compareTo(other.toString());
    }

    @SuppressWarnings("unchecked")
    private int compareComparables(Comparable a, Comparable b) {
        return a.compareTo(b);
    }

    public abstract Object getCellValue(Object value);

    /**
     * Fractional numbers get a right-aligned styled renderer, integers a NumberCellRenderer and
     * all other types a left-aligned one. A CUSTOM column must override this method, because the
     * base version throws.
     */
    protected HighlightTableCellRenderer createRenderer() {
        ColumnType type = getCellType();
        switch (type) {
            case FRACTIONAL_NUMBER:
                return new StyledCellRenderer(SwingConstants.RIGHT, false, true);
            case INTEGER_NUMBER:
                return new NumberCellRenderer();
            case CUSTOM:
                throw new RuntimeException("No custom table cell renderer specified");
            default:
                return new StyledCellRenderer(SwingConstants.LEFT, false, true);
        }
    }

    protected abstract ColumnType getCellType();

    protected boolean isWrapping() {
        return false;
    }

    /**
     * Package-private, so only code in this package assigns the index.
     */
    void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * The long total is returned boxed as a Long.
     */
    public Object getSum() {
        return sum;
    }

    /**
     * getSumValue returns 0 in this class, so the total stays 0 unless a subclass overrides it.
     */
    public void accumulate(Object value) {
        sum += getSumValue(value);
    }

    public boolean isTotaled() {
        return false;
    }

    protected long getSumValue(Object value) {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    public void resetSum() {
        sum = 0;
    }

    public String formatValue(Object value) {
        return value.toString();
    }
}
