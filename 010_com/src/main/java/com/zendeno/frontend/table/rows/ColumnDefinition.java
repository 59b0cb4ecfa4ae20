/*
 * Describes one table column for rows of type T. It pulls a cell value out of a row and keeps a
 * running long total. From the column's ColumnType it picks the cell renderer, statistic and sort
 * order. Construction calls initialize, which builds the renderer and derives the preferred,
 * column and maximum widths. Text that is shown, searched or put into detail entries comes from
 * extractValue and then the renderer, either by rendering a throwaway label or through a
 * FormattingRenderer's formatValue. Fluent setters return this so flags can be chained, and
 * filters and statistics are created with a reference back to the column.
 */
package com.zendeno.frontend.table.rows;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.welneria.framework.gui.search.RowSelection;
import com.welneria.framework.gui.search.TextSearch;
import com.welneria.framework.gui.tableheader.BaseHeaderRenderer;
import com.welneria.framework.html.HtmlExportUtil;
import com.welneria.framework.util.NumberFormatter;
import com.welneria.framework.util.TextComparison;
import com.zendeno.frontend.ui.components.DurationCellRenderer;
import com.zendeno.frontend.ui.components.FrequencyCellRenderer;
import com.zendeno.frontend.ui.components.ThroughputCellRenderer;
import com.zendeno.frontend.ui.components.details.DetailEntry;
import com.zendeno.frontend.ui.components.payload.render.style.TextStyle;
import com.zendeno.frontend.ui.components.table.column.filter.BooleanFilter;
import com.zendeno.frontend.ui.components.table.column.filter.ColumnFilter;
import com.zendeno.frontend.ui.components.table.column.filter.DefaultTextFilter;
import com.zendeno.frontend.ui.components.table.column.filter.TextFilter;
import com.zendeno.frontend.ui.components.table.column.filter.ValueRange;
import com.zendeno.frontend.ui.components.table.column.filter.ValueRangeFilter;
import com.zendeno.frontend.ui.components.table.column.filter.ValueSet;
import com.zendeno.frontend.ui.components.table.column.filter.ValueSetFilter;
import com.zendeno.frontend.ui.components.table.column.stats.BooleanStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.ColumnStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.DurationStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.FractionalStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.FrequencyStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.IdStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.IntegerStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.PercentageStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.StatisticSource;
import com.zendeno.frontend.ui.components.table.column.stats.TextStatistic;
import com.zendeno.frontend.ui.components.table.column.stats.ThroughputStatistic;

import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnDefinition<T> {
    protected static final int DEFAULT_WIDTH = 200;

    private String title;
    private String displayName;
    private int preferredWidth;
    private QuickSearchCellRenderer renderer;
    private int columnWidth;
    private int maxWidth;
    private boolean filterable;
    private boolean selectable;
    /**
     * Position assigned through the package-private setIndex; it is also shown by getIndexText and
     * passed into each DetailEntry.
     */
    private int index;
    /**
     * Running total fed by addValue, subtractValue and addToAccumulated; the default getLongValue
     * contributes 0, so it only moves when a subclass overrides that method or calls
     * addToAccumulated directly.
     */
    private long accumulated;
    private boolean hideNull;
    private boolean grouped;
    private String unit;
    private boolean wrapped;

    protected ColumnDefinition(String title) {
        this(title, title);
    }

    protected ColumnDefinition(String title, String displayName) {
        this.title = title;
        this.displayName = displayName;
        // initialize runs inside this constructor, before any subclass field initializers, so
        // overrides of getType, getDefaultWidth and getRowCount must not read subclass fields;
        // returning false from shouldInitialize skips it, and because initialize is protected a
        // subclass can call it once its own state is ready.
        if (shouldInitialize()) {
            initialize();
        }
    }

    protected boolean shouldInitialize() {
        return true;
    }

    protected void initialize() {
        renderer = createRenderer();
        // The column is at least as wide as its header title and at least getDefaultWidth: a
        // header measuring 140 gives columnWidth 140, one measuring 60 gives 100.
        preferredWidth = BaseHeaderRenderer.getHeaderWidth(title);
        columnWidth = Math.max(preferredWidth, getDefaultWidth());
        int rowCount = getRowCount();
        // A row count of -1 marks an unbounded maximum width; otherwise the maximum is one column
        // width per row, e.g. 100 * 1 = 100 for the default single row.
        if (rowCount == -1) {
            maxWidth = -1;
        } else {
            maxWidth = columnWidth * rowCount;
        }
    }

    public int getSpan() {
        return 1;
    }

    public ColumnDefinition<T> setFilterable(boolean filterable) {
        this.filterable = filterable;
        return this;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public ColumnDefinition<T> setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public ColumnDefinition<T> setGrouped(boolean grouped) {
        this.grouped = grouped;
        return this;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Because this also resets displayName, a separate display name must be set after any setTitle
     * call.
     */
    public void setTitle(String title) {
        this.title = title;
        this.displayName = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUnit() {
        return unit;
    }

    public ColumnDefinition<T> setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

    /**
     * Hands the search selection to the renderer built in initialize, which therefore must have
     * run.
     */
    public void configureRenderer(RowSelection searchQuery) {
        renderer.setQuery(searchQuery);
    }

    public final int getColumnWidth() {
        return columnWidth;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    protected int getDefaultWidth() {
        return 100;
    }

    protected int getRowCount() {
        return 1;
    }

    public boolean isSortable() {
        return false;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public ColumnDefinition<T> setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
        return this;
    }

    public boolean isAvailable() {
        return getType().isAvailable();
    }

    /**
     * Yields zero or one element, so callers can flatMap a list of columns and drop those whose
     * type is unavailable.
     */
    public Stream<ColumnDefinition<T>> toStream() {
        return isAvailable() ? Stream.of(this) : Stream.empty();
    }

    /**
     * Goes through extractValue and then the column's renderer, so the text equals what the cell
     * displays.
     */
    public String getDisplayText(T rowValue, JTable table) {
        Object value = extractValue(rowValue);
        return renderText(value, table);
    }

    /**
     * Renders a long directly, bypassing extractValue, with the same renderer that draws the
     * cells.
     */
    public String formatLongValue(long value, JTable table) {
        return renderText(value, table);
    }

    // Renders the value with the column's cell renderer and returns the resulting text
    private String renderText(Object value, JTable table) {
        TableCellRenderer renderer = getRenderer();
        // Row and column -1 with no selection or focus render outside any real cell; the cast
        // requires every renderer this column returns to be a JLabel.
        JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, value, false, false, -1, -1);
        // Styled renderers give back their plain text rather than the styled form.
        if (label instanceof TableSupport.StyledCellRenderer) {
            return ((TableSupport.StyledCellRenderer) label).getPlainText();
        } else {
            return label.getText();
        }
    }

    public abstract Object extractValue(T rowValue);

    public abstract ColumnType getType();

    /**
     * Searches the rendered form, so a hex column matches on its 0x text and a styled column on
     * stripped text; a null value never matches.
     */
    public boolean matches(T rowValue, RowSelection selection) {
        Object value = getRenderedValue(rowValue);
        return value != null && TextSearch.matches(value.toString(), selection);
    }

    /**
     * Uses extractComparable, which defaults to extractValue but can be overridden to sort on a
     * different key than the one displayed.
     */
    public int compare(T rowValue1, T rowValue2) {
        Object value1 = extractComparable(rowValue1);
        Object value2 = extractComparable(rowValue2);
        return compareValues(value1, value2);
    }

    protected Object extractComparable(T rowValue) {
        return extractValue(rowValue);
    }

    /**
     * Null sorts before non-null: (null, 5) gives -1, (5, null) gives 1 and two nulls give 0.
     * Values that are not both Comparable fall back to comparing their toString text.
     */
    protected int compareValues(Object value1, Object value2) {
        if (value1 == null && value2 == null) {
            return 0;
        } else if (value1 == null) {
            return -1;
        } else if (value2 == null) {
            return 1;
        }
        if (value1 instanceof Comparable && value2 instanceof Comparable) {
            return compareNonNull((Comparable) value1, (Comparable) value2);
        } else {
            return value1.toString().compareTo(value2.toString());
        }
    }

    protected int compareNonNull(Comparable value1, Comparable value2) {
        return value1.compareTo(value2);
    }

    /**
     * Chooses the renderer by column type. A CUSTOM column must override this method, because the
     * CUSTOM branch throws, and since initialize calls it from the constructor that throw happens
     * at construction.
     */
    protected QuickSearchCellRenderer createRenderer() {
        switch (getType()) {
            case FRACTIONAL_NUMBER:
                return new FractionalCell();
            case INTEGER_NUMBER:
                return new IntegerCell();
            case HEX_NUMBER:
                return new HexCell();
            case DURATION:
                return new DurationCellRenderer();
            case THROUGHPUT:
                return new ThroughputCellRenderer();
            case FREQUENCY:
                return new FrequencyCellRenderer();
            case PERCENTAGE:
                return new PercentageCell();
            case STYLED_STRING:
                return new StyledTextCell();
            case ID:
            case BOOLEAN:
            case STRING:
                return new PlainCell();
            case CUSTOM:
                throw new RuntimeException("No custom table cell renderer specified");
        }
        // Reached only for a type constant not covered by the cases above.
        throw new RuntimeException();
    }

    public SortOrder getSortKey() {
        return getType().getSortOrder();
    }

    void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Autoboxes the total to a Long, or returns null while hideNull is set.
     */
    public Object getAccumulated() {
        return hideNull ? null : accumulated;
    }

    public void setAccumulated(long accumulated) {
        this.accumulated = accumulated;
    }

    /**
     * addValue and subtractValue mirror each other: adding a row worth 7 and then subtracting it
     * leaves the total unchanged.
     */
    public void addValue(T rowValue) {
        long value = getLongValue(rowValue);
        addToAccumulated(value);
    }

    public void subtractValue(T rowValue) {
        long value = getLongValue(rowValue);
        addToAccumulated(-value);
    }

    public void addToAccumulated(long value) {
        accumulated += value;
    }

    public AggregateMode getAggregateMode() {
        return AggregateMode.NONE;
    }

    public long getLongValue(T rowValue) {
        return 0;
    }

    /**
     * Enabling also zeroes the total; additions made while hidden still accumulate and show once
     * hideNull is cleared.
     */
    public void setHideNull(boolean hideNull) {
        this.hideNull = hideNull;
        if (hideNull) {
            resetAccumulated();
        }
    }

    public boolean isCounting() {
        return false;
    }

    public boolean isHierarchical() {
        return false;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void resetAccumulated() {
        accumulated = 0;
    }

    /**
     * A null value stays null rather than becoming the text "null".
     */
    public String getStringValue(T rowValue) {
        Object value = getRenderedValue(rowValue);
        return value != null ? value.toString() : null;
    }

    /**
     * Among the renderers created here, only HexCell and StyledTextCell implement
     * FormattingRenderer, so other column types return the raw extracted value.
     */
    public Object getRenderedValue(T rowValue) {
        Object value = extractValue(rowValue);
        TableCellRenderer renderer = getRenderer();
        if (renderer instanceof FormattingRenderer) {
            return ((FormattingRenderer) renderer).formatValue(value);
        }
        return value;
    }

    public String getTooltip(TreeTableRow treeTableRow) {
        return null;
    }

    /**
     * For example 255 becomes 0xff; Long.toHexString treats negatives as unsigned, so -1 becomes
     * 0xffffffffffffffff.
     */
    protected String formatHex(long value) {
        return "0x" + Long.toHexString(value);
    }

    public boolean isMeasure() {
        return getType().isMeasure();
    }

    /**
     * Text the hex, fractional and integer renderers show for null or non-numeric values;
     * subclasses may override it.
     */
    protected String getEmptyText() {
        return "";
    }

    /**
     * The statistic follows the column type, hex columns are treated as text, and CUSTOM falls to
     * the default branch and gets null.
     */
    public ColumnStatistic<T> createStatistic(StatisticSource<T> records) {
        switch (getType()) {
            case PERCENTAGE:
                return new PercentageStatistic<>(records, this);
            case THROUGHPUT:
                return new ThroughputStatistic<>(records, this);
            case DURATION:
                return new DurationStatistic<>(records, this);
            case INTEGER_NUMBER:
                return new IntegerStatistic<>(records, this);
            case FREQUENCY:
                return new FrequencyStatistic<>(records, this);
            case STRING:
            case STYLED_STRING:
            case HEX_NUMBER:
                return new TextStatistic<>(records, this);
            case FRACTIONAL_NUMBER:
                return new FractionalStatistic<>(records, this);
            case BOOLEAN:
                return new BooleanStatistic<>(records, this);
            case ID:
                return new IdStatistic<>(records, this);
            default:
                return null;
        }
    }

    public String getFooter() {
        return null;
    }

    public TextFilter<T> createStringFilter(String value, TextComparison comparator) {
        return new DefaultTextFilter<>(this, value, comparator);
    }

    public ColumnFilter<T> createSetFilter(ValueSet filter) {
        return new ValueSetFilter<>(this, filter);
    }

    public ColumnFilter<T> createRangeFilter(ValueRange filter) {
        return new ValueRangeFilter<>(this, filter);
    }

    public ColumnFilter<T> createBooleanFilter(boolean selected) {
        return new BooleanFilter<>(this, selected);
    }

    public String getIndexText() {
        return String.valueOf(index);
    }

    /**
     * Only counting columns get an editor: a DetailsCellEditor wrapping a fresh renderer, separate
     * from the one used for display.
     */
    public TableCellEditor createCellEditor() {
        if (isCounting()) {
            return new DetailsCellEditor(createRenderer());
        }
        return null;
    }

    /**
     * Builds a plain-styled detail entry from the column's title, index and rendered display text.
     */
    public DetailEntry createDetail(T rowValue, JTable table) {
        return new DetailEntry(getTitle(), getIndex(), getDisplayText(rowValue, table), TextStyle.PLAIN);
    }

    public enum AggregateMode {
        NONE,
        CALCULATE,
        DISPLAY
    }

    private static class PlainCell extends TableSupport.StyledCellRenderer {
        public PlainCell() {
            super(SwingConstants.LEFT, false, true);
        }
    }

    /**
     * An inner class, so it reaches the column's formatHex and getEmptyText overrides.
     */
    private class HexCell extends TableSupport.StyledCellRenderer implements FormattingRenderer {
        private HexCell() {
            super(SwingConstants.LEFT, false, true);
            this.putClientProperty(HtmlExportUtil.SOFT_BREAKS_KEY, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Formatting before delegating makes the shown text identical to formatValue, which
            // search and getStringValue use.
            value = formatValue(value);
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }

        @Override
        public String formatValue(Object value) {
            // Any non-null value must be a Number, since it is cast before formatting.
            return value != null ? formatHex(((Number)value).longValue()) : getEmptyText();
        }
    }

    /**
     * Reuses FractionalCell's formatting through two hooks: 0.25 is scaled to 25.0, formatted, and
     * then followed by " %".
     */
    private class PercentageCell extends FractionalCell {
        private PercentageCell() {
        }

        @Override
        protected double scaleValue(double value) {
            return value * 100.0;
        }

        @Override
        protected String decorateText(String text) {
            return text + " %";
        }
    }

    private class FractionalCell extends TableSupport.StyledCellRenderer {
        private FractionalCell() {
            super(SwingConstants.RIGHT, false, true);
            this.putClientProperty(HtmlExportUtil.SOFT_BREAKS_KEY, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.customizeStyledLabel(table, formatNumber(value), isSelected, hasFocus, row, column);
        }

        private String formatNumber(Object value) {
            // Non-Number values, null included, show getEmptyText; numbers pass through
            // scaleValue, then NumberFormatter.formatDecimal, then decorateText.
            return value instanceof Number ? decorateText(NumberFormatter.formatDecimal(scaleValue(((Number)value).doubleValue()))) : getEmptyText();
        }

        protected double scaleValue(double value) {
            return value;
        }

        protected String decorateText(String text) {
            return text;
        }
    }

    private class IntegerCell extends TableSupport.StyledCellRenderer implements IntegerRendering  {
        private IntegerCell() {
            super(SwingConstants.RIGHT, false, true);
            this.putClientProperty(HtmlExportUtil.SOFT_BREAKS_KEY, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Values are cut to a long first, so 3.9 shows as the formatted 3.
            String text = value != null ? NumberFormatter.formatInteger(((Number)value).longValue()) : getEmptyText();
            super.customizeStyledLabel(table, text, isSelected, hasFocus, row, column);
        }

        /**
         * Both hooks just append the text form to the given list.
         */
        @Override
        public void collectText(List<String> styleHints, String text) {
            styleHints.add(text);
        }

        @Override
        public void collectValue(List<String> styleHints, Object value) {
            styleHints.add(value.toString());
        }
    }

    /**
     * Being static, it cannot reach getEmptyText, so null formats as an empty string; styled text
     * is switched on for the cell, while formatValue strips styles for search and string values.
     */
    private static class StyledTextCell extends PlainCell implements FormattingRenderer {
        public StyledTextCell() {
            setStyledText(true);
        }

        @Override
        public String formatValue(Object value) {
            return value != null ? StyledLabelUtil.stripStyles(value.toString()) : "";
        }
    }
}
