/*
 * Describes one grid column over rows of type T: subclasses supply getValue and getType, and the
 * type picks the cell renderer, the export formatter and the numeric, visible and alignment
 * traits. Construction normally runs initialize, which builds the renderer and derives the
 * minimum, preferred and total widths. Display text goes through that renderer, while search and
 * getText use the renderer's display value where it offers one. The column also keeps a running
 * long total, fed by accumulate and retract through getNumericValue and cleared by setBlank.
 * Sorting compares sort keys with nulls first, and factory methods build filters, editors and
 * export cells bound to this column.
 */
package com.zendeno.frontend.grid;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledRenderers.StyledCellRenderer;
import com.welneria.framework.gui.layout.TextWidths;
import com.welneria.framework.gui.search.SearchMatcher;
import com.welneria.framework.gui.search.SearchPattern;
import com.welneria.framework.gui.search.SearchableCellRenderer;
import com.welneria.framework.swing.ClientProperties;
import com.welneria.framework.text.MatchMode;
import com.welneria.framework.text.NumberFormats;
import com.zendeno.frontend.ui.export.DurationRenderer;
import com.zendeno.frontend.ui.export.FrequencyRenderer;
import com.zendeno.frontend.ui.export.ThroughputRenderer;
import com.zendeno.frontend.ui.export.cell.TableCell;
import com.zendeno.frontend.ui.export.grid.filter.format.BooleanFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.ColumnFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.DurationFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.FormatterContext;
import com.zendeno.frontend.ui.export.grid.filter.format.FractionalFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.FrequencyFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.IdFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.IntegerFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.PercentageFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.StringFormatter;
import com.zendeno.frontend.ui.export.grid.filter.format.ThroughputFormatter;
import com.zendeno.frontend.ui.export.grid.filter.rules.ColumnFilter;
import com.zendeno.frontend.ui.export.grid.filter.rules.DateColumnFilter;
import com.zendeno.frontend.ui.export.grid.filter.rules.DateRange;
import com.zendeno.frontend.ui.export.grid.filter.rules.Range;
import com.zendeno.frontend.ui.export.grid.filter.rules.RangeColumnFilter;
import com.zendeno.frontend.ui.export.grid.filter.rules.TextColumnFilter;
import com.zendeno.frontend.ui.export.grid.filter.rules.TextFilter;
import com.zendeno.frontend.ui.export.grid.filter.rules.ToggleColumnFilter;
import com.zendeno.frontend.ui.export.style.text.attributes.TextStyle;

import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnDefinition<T> {

    protected static final int DEFAULT_WIDTH = 200;

    private String name;
    private String title;
    private int minWidth;
    private SearchableCellRenderer renderer;
    private int preferredWidth;
    /**
     * Either -1, copied from a default span of -1, or the preferred width times the default span.
     */
    private int totalWidth;
    private boolean sortable;
    private boolean filterable;
    private boolean grouped;
    private int index;
    /**
     * Running sum of getNumericValue over accumulated rows minus retracted ones; being a long, it
     * wraps silently on overflow.
     */
    private long total;
    private boolean blank;
    private boolean highlighted;
    private String footer;

    protected ColumnDefinition(String name) {
        this(name, name);
    }

    /**
     * initialize calls overridable methods such as getType and createRenderer while subclass
     * fields are still unassigned, so a subclass whose overrides read its own fields must return
     * false from isAutoInitialized and call initialize itself once ready.
     */
    protected ColumnDefinition(String name, String title) {
        this.name = name;
        this.title = title;
        if (isAutoInitialized()) {
            initialize();
        }
    }

    public abstract Object getValue(T data);

    public abstract ColumnType getType();

    protected boolean isAutoInitialized() {
        return true;
    }

    /**
     * The minimum comes from the name, not the title. For example, a name measuring 80 with the
     * default width of 100 gives a preferred width of 100, and a span of 3 then gives a total
     * width of 300.
     */
    protected void initialize() {
        this.renderer = createRenderer();
        minWidth = TextWidths.getWidth(name);
        preferredWidth = Math.max(minWidth, getDefaultWidth());
        int defaultSpan = getDefaultSpan();
        // -1 is passed through unchanged rather than multiplied, so callers can still tell it
        // apart from a real width.
        if (defaultSpan == -1) {
            totalWidth = -1;
        } else {
            totalWidth = preferredWidth * defaultSpan;
        }
    }

    public int getSpan() {
        return 1;
    }

    public ColumnDefinition<T> setSortable(boolean sortable) {
        this.sortable = sortable;
        return this;
    }

    public boolean isSortable() {
        return sortable;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public ColumnDefinition<T> setFilterable(boolean filterable) {
        this.filterable = filterable;
        return this;
    }

    public ColumnDefinition<T> setGrouped(boolean grouped) {
        this.grouped = grouped;
        return this;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the name and title change; the widths measured from the old name stay as they are,
     * because initialize is not run again.
     */
    public void decorate(String name) {
        this.name = name;
        this.title = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFooter() {
        return footer;
    }

    public ColumnDefinition<T> setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

    /**
     * renderer is null until initialize has run, so calling this earlier throws a
     * NullPointerException.
     */
    public void configureRenderer(SearchPattern pattern) {
        renderer.setSearchPattern(pattern);
    }

    public final int getPreferredWidth() {
        return preferredWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    protected int getDefaultWidth() {
        return 100;
    }

    protected int getDefaultSpan() {
        return 1;
    }

    public boolean isAggregated() {
        return false;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public ColumnDefinition<T> setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        return this;
    }

    public boolean isVisible() {
        return getType().isVisible();
    }

    /**
     * Yields zero or one element, so a caller can flatMap over a set of columns and keep only the
     * visible ones.
     */
    public Stream<ColumnDefinition<T>> streamVisible() {
        return isVisible() ? Stream.of(this) : Stream.empty();
    }

    public String getDisplayText(T n, JTable table) {
        return renderText(getValue(n), table);
    }

    public String getDisplayText(long value, JTable table) {
        return renderText(value, table);
    }

    /**
     * Renders as an unselected, unfocused cell at row and column -1, so the renderer must return a
     * JLabel. A styled renderer gives its plain text with the markup dropped; any other label
     * gives its text as set.
     */
    private String renderText(Object value, JTable table) {
        JLabel tableCellRendererComponent = (JLabel) getRenderer().getTableCellRendererComponent(table, value, false, false, -1, -1);
        if (tableCellRendererComponent instanceof StyledCellRenderer) {
            return ((StyledCellRenderer) tableCellRendererComponent).getPlainText();
        } else {
            return tableCellRendererComponent.getText();
        }
    }

    /**
     * A row whose rendered value is null never matches, whatever the pattern.
     */
    public boolean matches(T n, SearchPattern pattern) {
        Object renderedValue = getRenderedValue(n);
        return renderedValue != null && SearchMatcher.matches(renderedValue.toString(), pattern);
    }

    public int compare(T n1, T n2) {
        return compareValues(sortKey(n1), sortKey(n2));
    }

    protected Object sortKey(T item) {
        return getValue(item);
    }

    /**
     * Nulls sort before any value: compareValues(null, 5) is -1 and compareValues(null, null) is
     * 0. A pair that is not mutually Comparable falls back to comparing the toString forms.
     */
    protected int compareValues(Object v1, Object v2) {
        if (v1 == null && v2 == null) {
            return 0;
        }
        if (v1 == null) {
            return -1;
        }
        if (v2 == null) {
            return 1;
        }
        if (v1 instanceof Comparable && v2 instanceof Comparable) {
            return compareNonNull((Comparable) v1, (Comparable) v2);
        }
        return v1.toString().compareTo(v2.toString());
    }

    protected int compareNonNull(Comparable c1, Comparable c2) {
        return c1.compareTo(c2);
    }

    /**
     * Every call returns a new instance, which createEditor relies on to get an editor separate
     * from the table's renderer. Columns of type CUSTOM must override this method, because the
     * base switch throws for them.
     */
    protected SearchableCellRenderer createRenderer() {
        return switch (getType()) {
            case STRING, BOOLEAN, ID -> new PlainColumnRenderer();
            case INTEGER_NUMBER -> new IntegerColumnRenderer();
            case FRACTIONAL_NUMBER -> new FractionalColumnRenderer();
            case DURATION -> new DurationRenderer();
            case THROUGHPUT -> new ThroughputRenderer();
            case PERCENTAGE -> new PercentageColumnRenderer();
            case FREQUENCY -> new FrequencyRenderer();
            case HEX_NUMBER -> new HexColumnRenderer();
            case STYLED_STRING -> new StyledStringColumnRenderer();
            case CUSTOM -> throw new RuntimeException("No custom table cell renderer specified");
        };
    }

    /**
     * Right-aligned and marked numeric through a client property; a null value shows the empty
     * text.
     */
    private class IntegerColumnRenderer extends StyledCellRenderer implements ListAppender {

        private IntegerColumnRenderer() {
            super(SwingConstants.RIGHT, false, true);
            putClientProperty(ClientProperties.NUMERIC_COLUMN, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The value is cut to a long before formatting, so any fractional part is dropped.
            super.customizeStyledLabel(table, value != null ? NumberFormats.formatLong(((Number) value).longValue()) : getEmptyText(), isSelected, hasFocus, row, column);
        }

        @Override
        public void appendText(List<String> list, String element) {
            list.add(element);
        }

        @Override
        public void appendValue(List<String> list, Object element) {
            list.add(element.toString());
        }
    }

    private class FractionalColumnRenderer extends StyledCellRenderer {

        private FractionalColumnRenderer() {
            super(SwingConstants.RIGHT, false, true);
            putClientProperty(ClientProperties.NUMERIC_COLUMN, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.customizeStyledLabel(table, formatNumber(value), isSelected, hasFocus, row, column);
        }

        /**
         * Scales, formats and then decorates the number, in that order. Anything that is not a
         * Number, null included, shows the empty text.
         */
        private String formatNumber(Object value) {
            if (value instanceof Number) {
                double scaled = scale(((Number) value).doubleValue());
                String text = NumberFormats.formatDouble(scaled);
                text = decorate(text);
                return text;
            } else {
                return getEmptyText();
            }
        }

        protected double scale(double value) {
            return value;
        }

        protected String decorate(String text) {
            return text;
        }
    }

    /**
     * Turns a fraction into a percentage: 0.25 is scaled to 25.0, formatted by NumberFormats, and
     * then " %" is appended.
     */
    private class PercentageColumnRenderer extends FractionalColumnRenderer {

        @Override
        protected double scale(double value) {
            return value * 100;
        }

        @Override
        protected String decorate(String text) {
            return text + " %";
        }
    }

    /**
     * Left-aligned but still flagged as numeric. It shows values through formatHex, so 255 becomes
     * "0xff", and -1 becomes "0xffffffffffffffff" because Long.toHexString prints the
     * two's-complement bits.
     */
    private class HexColumnRenderer extends StyledCellRenderer implements DisplayValueRenderer {

        private HexColumnRenderer() {
            super(SwingConstants.LEFT, false, true);
            putClientProperty(ClientProperties.NUMERIC_COLUMN, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.customizeStyledLabel(table, toDisplayValue(value), isSelected, hasFocus, row, column);
        }

        @Override
        public String toDisplayValue(Object value) {
            return value != null ? formatHex(((Number) value).longValue()) : getEmptyText();
        }
    }

    private static class PlainColumnRenderer extends StyledCellRenderer {

        public PlainColumnRenderer() {
            super(SwingConstants.LEFT, false, true);
        }
    }

    /**
     * Turns on styled-text rendering for the label. Its display value, which search and getText
     * use, is the markup reduced to plain text, or "" for null.
     */
    private static class StyledStringColumnRenderer extends PlainColumnRenderer implements DisplayValueRenderer {

        public StyledStringColumnRenderer() {
            setStyledText(true);
        }

        @Override
        public String toDisplayValue(Object value) {
            return value != null ? StyledLabelUtil.toPlainText(value.toString()) : "";
        }
    }

    /**
     * The base column reports NONE through getAggregation.
     */
    public enum SummaryMode {
        NONE, CALCULATE, DISPLAY
    }

    public ColumnAlignment getAlignment() {
        return getType().getAlignment();
    }

    void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    // null while the column total is blanked
    public Object getAccumulatedValue() {
        return blank ? null : total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * The base getNumericValue returns 0, so totals stay at 0 unless a subclass overrides it. For
     * example, accumulating rows worth 5 and 7 gives 12, and retracting the 5 then leaves 7.
     */
    public void accumulate(T n) {
        long numericValue = getNumericValue(n);
        addTotal(numericValue);
    }

    public void retract(T n) {
        long numericValue = getNumericValue(n);
        addTotal(-numericValue);
    }

    public void addTotal(long value) {
        total += value;
    }

    public SummaryMode getAggregation() {
        return SummaryMode.NONE;
    }

    public long getNumericValue(T n) {
        return 0;
    }

    /**
     * Blanking also zeroes the total, so after unblanking the total holds only the values
     * accumulated since then.
     */
    public void setBlank(boolean blank) {
        this.blank = blank;
        if (blank) {
            resetTotal();
        }
    }

    public boolean hasEditor() {
        return false;
    }

    public boolean isFlexible() {
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void resetTotal() {
        total = 0;
    }

    public String getText(T n) {
        Object renderedValue = getRenderedValue(n);
        return renderedValue == null ? null : renderedValue.toString();
    }

    /**
     * Only renderers that implement DisplayValueRenderer (here the hex and styled-string ones)
     * change the raw value; every other type returns getValue unchanged.
     */
    public Object getRenderedValue(T n) {
        Object value = getValue(n);
        TableCellRenderer renderer = getRenderer();
        if (renderer instanceof DisplayValueRenderer) {
            value = ((DisplayValueRenderer) renderer).toDisplayValue(value);
        }
        return value;
    }

    public String getTooltip(TooltipContext context) {
        return null;
    }

    protected String formatHex(long number) {
        return "0x" + Long.toHexString(number);
    }

    public boolean isNumeric() {
        return getType().isNumeric();
    }

    protected String getEmptyText() {
        return "";
    }

    /**
     * HEX_NUMBER is exported as a string, and CUSTOM reaches the default branch and returns null,
     * so callers must handle a missing formatter.
     */
    public ColumnFormatter<T> createFormatter(FormatterContext<T> context) {
        return switch (getType()) {
            case FRACTIONAL_NUMBER -> new FractionalFormatter<>(context, this);
            case INTEGER_NUMBER -> new IntegerFormatter<>(context, this);
            case STRING, STYLED_STRING, HEX_NUMBER -> new StringFormatter<>(context, this);
            case BOOLEAN -> new BooleanFormatter<>(context, this);
            case ID -> new IdFormatter<>(context, this);
            case DURATION -> new DurationFormatter<>(context, this);
            case THROUGHPUT -> new ThroughputFormatter<>(context, this);
            case PERCENTAGE -> new PercentageFormatter<>(context, this);
            case FREQUENCY -> new FrequencyFormatter<>(context, this);
            default -> null;
        };
    }

    public String getHelpText() {
        return null;
    }

    public TextFilter<T> createTextFilter(String text, MatchMode match) {
        return new TextColumnFilter<>(this, text, match);
    }

    public ColumnFilter<T> createRangeFilter(Range range) {
        return new RangeColumnFilter<>(this, range);
    }

    public ColumnFilter<T> createDateFilter(DateRange range) {
        return new DateColumnFilter<>(this, range);
    }

    public ColumnFilter<T> createToggleFilter(boolean toggle) {
        return new ToggleColumnFilter<>(this, toggle);
    }

    public String getIndexText() {
        return String.valueOf(index);
    }

    /**
     * The base hasEditor is false, so this returns null unless a subclass enables editing. It
     * wraps a new renderer rather than the one the table uses.
     */
    public TableCellEditor createEditor() {
        if (hasEditor()) {
            return new RendererCellEditor(createRenderer());
        } else {
            return null;
        }
    }

    /**
     * The cell always carries the plain style and the same text getDisplayText shows in the given
     * table.
     */
    public TableCell createTableCell(T n, JTable table) {
        return new TableCell(getName(), getIndex(), getDisplayText(n, table), TextStyle.PLAIN);
    }
}
