/*
 * Base for one table column over rows of type T: subclasses give the raw cell value and a
 * ColumnType, and the type picks the default cell renderer, the filter editor panel and the sort
 * direction. Renderer and widths are set up once at construction. Sorting then goes through
 * compare. Quick search and text output go through the rendered value. Footer totals are built by
 * resetting the sum and then accumulating one row at a time. The flag setters return the column so
 * calls can be chained.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.TextMatcher;
import com.welneria.framework.gui.render.AutoSizeHeaderRenderer;
import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.frontend.d.display.FrequencyCellRenderer;
import com.zendeno.frontend.d.display.SizeCellRenderer;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.settings.editor.BooleanEditor;
import com.zendeno.frontend.settings.editor.ByteUnitEditor;
import com.zendeno.frontend.settings.editor.DoubleSpinnerEditor;
import com.zendeno.frontend.settings.editor.EditorHost;
import com.zendeno.frontend.settings.editor.EditorPanel;
import com.zendeno.frontend.settings.editor.ExactMatchEditor;
import com.zendeno.frontend.settings.editor.FrequencyEditor;
import com.zendeno.frontend.settings.editor.LongSpinnerEditor;
import com.zendeno.frontend.settings.editor.PercentSpinnerEditor;
import com.zendeno.frontend.settings.editor.TextComboEditor;
import com.zendeno.frontend.settings.editor.TimeUnitEditor;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.filter.BooleanFilter;
import com.zendeno.frontend.filter.DoubleFilter;
import com.zendeno.frontend.filter.DoubleRange;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongFilter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.filter.StringFilter;

import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnBase<T> {

    protected static final int DEFAULT_WIDTH = 200;

    private String name;
    private String label;
    private int preferredWidth;
    private int maxWidth;
    private int index;
    private boolean sortable;
    private boolean filterable;
    private boolean searchable;
    private String footer;
    private SearchCellRenderer renderer;
    private int columnWidth;
    private boolean hidden;
    private long total;

    protected ColumnBase(String name) {
        // Uses the name as the label too.
        this(name, name);
    }

    /**
     * Calls initialize from inside the constructor, so getType and the width hooks run before any
     * subclass field initializers; a subclass returns false from shouldInitialize to skip this
     * setup.
     */
    protected ColumnBase(String name, String label) {
        this.name = name;
        this.label = label;
        if (shouldInitialize()) {
            initialize();
        }
    }

    public abstract Object getValue(T row);

    public abstract ColumnType getType();

    protected boolean shouldInitialize() {
        return true;
    }

    /**
     * If the name measures 60 pixels, columnWidth is max(60, 100) = 100, and with factor 1
     * maxWidth is 100; a 140-pixel name gives 140 and 140, and a factor of 3 would give 420. A
     * factor of -1 stores -1 as the no-maximum marker.
     */
    protected void initialize() {
        this.renderer = createDefaultRenderer();
        this.preferredWidth = AutoSizeHeaderRenderer.measureTextWidth(name);
        columnWidth = Math.max(preferredWidth, getDefaultWidth());
        int widthFactor = getWidthFactor();
        if (widthFactor == -1) {
            this.maxWidth = -1;
        } else {
            this.maxWidth = columnWidth * widthFactor;
        }
    }

    public int getColumnSpan() {
        return 1;
    }

    public ColumnBase<T> setSortable(boolean sortable) {
        this.sortable = sortable;
        return this;
    }

    public boolean isSortable() {
        return sortable;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public ColumnBase<T> setFilterable(boolean filterable) {
        this.filterable = filterable;
        return this;
    }

    public ColumnBase<T> setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getName() {
        return name;
    }

    /**
     * Renaming also resets the label to the new name, so call setLabel afterwards to keep a
     * distinct label.
     */
    public void setName(String name) {
        this.name = name;
        this.label = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFooter() {
        return footer;
    }

    public ColumnBase<T> setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

    /**
     * Needs the renderer built by initialize; the search context is passed straight to it.
     */
    public void applyStyle(SearchContext context) {
        renderer.setSearchContext(context);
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

    // -1 means no maximum width
    protected int getWidthFactor() {
        return 1;
    }

    public boolean isDynamic() {
        return false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ColumnBase<T> setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    /**
     * Depends only on the type: every type but CUSTOM is visible, whatever the hidden flag says.
     */
    public boolean isVisible() {
        return getType().isSupported();
    }

    /**
     * Gives a one-element stream for a visible column and an empty one otherwise, so a stream of
     * columns can be flattened to its visible ones.
     */
    public Stream<ColumnBase<T>> streamIfVisible() {
        return isVisible() ? Stream.of(this) : Stream.empty();
    }

    protected SearchCellRenderer createDefaultRenderer() {
        // STRING, ID and BOOLEAN share the plain left-aligned renderer. CUSTOM has no default and
        // throws, so a CUSTOM column must override this method or skip initialize through
        // shouldInitialize.
        ColumnType type = getType();
        switch (type) {
            case STRING:
            case ID:
            case BOOLEAN:
                return new PlainRenderer();
            case STYLED_STRING:
                return new StyledRenderer();
            case PERCENTAGE:
                return new PercentRenderer();
            case FREQUENCY:
                return new FrequencyCellRenderer();
            case THROUGHPUT:
                return new SizeCellRenderer();
            case DURATION:
                return new TimeCellRenderer();
            case HEX_NUMBER:
                return new HexRenderer();
            case INTEGER_NUMBER:
                return new NumberRenderer();
            case FRACTIONAL_NUMBER:
                return new DoubleRenderer();
            case CUSTOM:
                throw new RuntimeException("No custom table cell renderer specified");
            default:
                throw new IllegalStateException(type.name());
        }
    }

    public SortDirection getSortOrder() {
        return getType().getSortOrder();
    }

    public String getRenderedText(T row, JTable table) {
        // Asks the renderer for its component with row and column -1, since no real cell is
        // painted, then reads its text; the cast needs a JLabel component. For a
        // TableUtils.LabelCellRenderer the text comes from getText3, not getText.
        JLabel component = (JLabel) getRenderer().getTableCellRendererComponent(table, getValue(row), false, false, -1, -1);
        if (component instanceof TableUtils.LabelCellRenderer) {
            return ((TableUtils.LabelCellRenderer) component).getText3();
        }
        return component.getText();
    }

    public boolean matches(T row, SearchContext context) {
        // Matches against the rendered value, so a hex column matches its 0x form; a null value
        // never matches.
        Object renderedValue = getRenderedValue(row);
        return renderedValue != null && TextMatcher.matches(renderedValue.toString(), context);
    }

    public int compare(T row1, T row2) {
        Object value1 = getValue(row1);
        Object value2 = getValue(row2);
        return compareValues(value1, value2);
    }

    /**
     * Nulls sort first: (null, 5) gives -1, (5, null) gives 1, two nulls are equal. If either
     * value is not Comparable, both toString texts are compared.
     */
    protected int compareValues(Object value1, Object value2) {
        if (value1 == null && value2 == null) {
            return 0;
        } else if (value1 == null) {
            return -1;
        } else if (value2 == null) {
            return 1;
        } else if (value1 instanceof Comparable && value2 instanceof Comparable) {
            return compareComparables((Comparable) value1, (Comparable) value2);
        } else {
            return value1.toString().compareTo(value2.toString());
        }
    }

    /**
     * Raw compareTo, so the two values must accept each other or a ClassCastException is thrown;
     * subclasses override this to change the order.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected int compareComparables(Comparable comparable1, Comparable comparable2) {
        return comparable1.compareTo(comparable2);
    }

    public String getText(T row) {
        Object renderedValue = getRenderedValue(row);
        return renderedValue == null ? null : renderedValue.toString();
    }

    public Object getRenderedValue(T row) {
        // Renderers that implement TextCellRenderer, such as HexRenderer and StyledRenderer here,
        // turn the raw value into text: 255 in a hex column becomes "0xff", and a styled string
        // loses its markup. With any other renderer the raw object comes back unchanged.
        Object raw = getValue(row);
        TableCellRenderer renderer = getRenderer();
        if (renderer instanceof TextCellRenderer) {
            return ((TextCellRenderer) renderer).formatValue(raw);
        } else {
            return raw;
        }
    }

    public String describe(TableView view) {
        return null;
    }

    /**
     * Long.toHexString reads the value as unsigned, so 255 gives 0xff and -1 gives
     * 0xffffffffffffffff.
     */
    protected String formatHex(long value) {
        return "0x" + Long.toHexString(value);
    }

    public enum TotalMode {
        NONE,
        CALCULATE,
        DISPLAY
    }

    public boolean isTextual() {
        return getType().isTextual();
    }

    protected String getEmptyText() {
        return "";
    }

    public EditorPanel<T> createCellRenderer(EditorHost<T> list) {
        // Picks the filter editor panel by type. HEX_NUMBER and STYLED_STRING get the same text
        // combo editor as STRING. CUSTOM falls to null, so callers must handle a missing editor.
        ColumnType type = getType();
        switch (type) {
            case BOOLEAN:
                return new BooleanEditor<>(list, this);
            case STRING:
            case HEX_NUMBER:
            case STYLED_STRING:
                return new TextComboEditor<>(list, this);
            case PERCENTAGE:
                return new PercentSpinnerEditor<>(list, this);
            case FREQUENCY:
                return new FrequencyEditor<>(list, this);
            case THROUGHPUT:
                return new ByteUnitEditor<>(list, this);
            case DURATION:
                return new TimeUnitEditor<>(list, this);
            case FRACTIONAL_NUMBER:
                return new DoubleSpinnerEditor<>(list, this);
            case ID:
                return new ExactMatchEditor<>(list, this);
            case INTEGER_NUMBER:
                return new LongSpinnerEditor<>(list, this);
            default:
                return null;
        }
    }

    public String getHelpText() {
        return null;
    }

    public AbstractPatternFilter<T> createValue(String name, FilterOptions options) {
        return new StringFilter<>(this, name, options);
    }

    public Filter<T> createLongFilter(LongRange range) {
        return new LongFilter<>(this, range);
    }

    public Filter<T> createDoubleFilter(DoubleRange range) {
        return new DoubleFilter<>(this, range);
    }

    public Filter<T> createBooleanFilter(boolean name) {
        return new BooleanFilter<>(this, name);
    }

    /**
     * The index starts at 0 and changes only through setIndex, which only code in this package can
     * call.
     */
    public String getIndexText() {
        return String.valueOf(index);
    }

    void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Boxes the running long sum, which stays 0 unless a subclass overrides computeTotal.
     */
    public Object getTotal() {
        return total;
    }

    public void accumulate(T row) {
        // Adds this row's share to the running sum. Call resetTotal before each pass, or earlier
        // sums carry over. The long sum wraps silently on overflow.
        total += computeTotal(row);
    }

    public TotalMode getTotalMode() {
        // The base column reports NONE and adds 0 per row through computeTotal.
        return TotalMode.NONE;
    }

    protected long computeTotal(T row) {
        return 0;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void resetTotal() {
        total = 0;
    }

    /**
     * Right-aligned integer renderer; as a TextAppender it adds either the given text or the
     * value's toString as one segment.
     */
    private class NumberRenderer extends TableUtils.LabelCellRenderer implements TextAppender {

        private NumberRenderer() {
            super(SwingConstants.RIGHT, false, true);
            putClientProperty(ExportUtils.NUMERIC_VALUE, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean selected,
                                            boolean focused, int row, int column) {
            // Null shows the empty text. Any other value must be a Number and is cut to a long, so
            // 2.9 is shown as 2 before formatting.
            String text = value != null ? NumberFormatter.formatLong(((Number) value).longValue()) : getEmptyText();
            super.customizeStyledLabel(table, text, selected, focused, row, column);
        }

        @Override
        public void appendString(List<String> segments, String text) {
            segments.add(text);
        }

        @Override
        public void appendValue(List<String> segments, Object value) {
            segments.add(value.toString());
        }
    }

    private class DoubleRenderer extends TableUtils.LabelCellRenderer {

        private DoubleRenderer() {
            super(SwingConstants.RIGHT, false, true);
            putClientProperty(ExportUtils.NUMERIC_VALUE, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean selected,
                                            boolean focused, int row, int column) {
            super.customizeStyledLabel(table, formatValue(value), selected, focused, row, column);
        }

        private String formatValue(Object value) {
            // Anything that is not a Number, null included, shows the empty text. Otherwise the
            // value is scaled, formatted and then decorated, the two hooks PercentRenderer
            // overrides.
            return value instanceof Number
                    ? decorate(NumberFormatter.formatDouble(scale(((Number) value).doubleValue())))
                    : getEmptyText();
        }

        protected double scale(double input) {
            return input;
        }

        protected String decorate(String text) {
            return text;
        }
    }

    /**
     * A stored fraction of 0.25 is scaled to 25.0, formatted, and then followed by " %".
     */
    private class PercentRenderer extends DoubleRenderer {

        @Override
        protected double scale(double input) {
            return 100 * input;
        }

        @Override
        protected String decorate(String text) {
            return text + " %";
        }
    }

    /**
     * Left-aligned unlike the other number renderers, yet still flagged numeric for export. Its
     * public formatValue lets getRenderedValue, search and getText see the 0x form.
     */
    private class HexRenderer extends TableUtils.LabelCellRenderer implements TextCellRenderer {

        private HexRenderer() {
            super(SwingConstants.LEFT, false, true);
            putClientProperty(ExportUtils.NUMERIC_VALUE, Boolean.TRUE);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            super.customizeStyledLabel(table, formatValue(value), selected, focused, row, column);
        }

        @Override
        public String formatValue(Object value) {
            // Null shows the empty text; any other value must be a Number.
            return value != null ? formatHex(((Number) value).longValue()) : getEmptyText();
        }
    }

    private static class PlainRenderer extends TableUtils.LabelCellRenderer {

        public PlainRenderer() {
            super(SwingConstants.LEFT, false, true);
        }
    }

    /**
     * Shows styled text in the cell, while formatValue gives the text with markup removed for
     * search and getText.
     */
    private static class StyledRenderer extends PlainRenderer implements TextCellRenderer {

        public StyledRenderer() {
            setStyledText(true);
        }

        @Override
        public String formatValue(Object value) {
            // Being a static class it cannot call getEmptyText, so null maps straight to the empty
            // string.
            return value != null ? StyledLabelUtil.stripMarkup(value.toString()) : "";
        }
    }
}
