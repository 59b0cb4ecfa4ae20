/*
 * Describes one table column over rows of type T. Subclasses supply getValue and getType, and the
 * type then picks the cell renderer, the filter editor and the display formatting. The constructor
 * calls init, which builds the renderer and works out the width bounds, so getType must already
 * give an answer during construction. Display text passes from getValue through the renderer,
 * which may also be a ValueFormatter, and reaches getDisplayValue, getStringValue and
 * matchesFilter. A running total per column is kept by accumulate and cleared by resetTotal, and
 * each item adds zero unless a subclass overrides getTotalContribution.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledTableRenderers.StyledCellRenderer;
import com.welneria.framework.gui.header.ColumnWidths;
import com.welneria.framework.gui.search.HighlightRenderer;
import com.welneria.framework.gui.search.SearchMatcher;
import com.welneria.framework.gui.search.SearchPattern;
import com.welneria.framework.properties.ClientProperties;
import com.welneria.framework.util.MatchMode;
import com.welneria.framework.util.NumberFormatter;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.stacktrace.DurationRenderer;
import com.zendeno.frontend.stacktrace.FrequencyRenderer;
import com.zendeno.frontend.stacktrace.ThroughputRenderer;
import com.zendeno.frontend.filter.panel2.BooleanFilterEditor;
import com.zendeno.frontend.filter.panel2.DoubleFilterEditor;
import com.zendeno.frontend.filter.panel2.EnumFilterPanel;
import com.zendeno.frontend.filter.panel2.EqualityFilterEditor;
import com.zendeno.frontend.filter.panel2.FilterEditor;
import com.zendeno.frontend.filter.panel2.FilterHost;
import com.zendeno.frontend.filter.panel2.FrequencyFilterEditor;
import com.zendeno.frontend.filter.panel2.LongFilterEditor;
import com.zendeno.frontend.filter.panel2.PercentFilterEditor;
import com.zendeno.frontend.filter.panel2.TextFilterPanel;
import com.zendeno.frontend.filter.panel2.TimeFilterEditor;
import com.zendeno.frontend.filter.model.AbstractTextFilter;
import com.zendeno.frontend.filter.model.BooleanFilter;
import com.zendeno.frontend.filter.model.DoubleFilter;
import com.zendeno.frontend.filter.model.DoubleRange;
import com.zendeno.frontend.filter.model.LongFilter;
import com.zendeno.frontend.filter.model.LongRange;
import com.zendeno.frontend.filter.model.PhaseFilter;
import com.zendeno.frontend.filter.model.StringFilter;

import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public abstract class Column<T>
{
   /**
    * Width base: the base getDefaultWidth returns half of it, which is 100.
    */
   protected static final int DEFAULT_WIDTH = 200;

   private String key;
   private String label;

   private HighlightRenderer renderer;
   private int minWidth;
   private int preferredWidth;
   private int maxWidth;

   /**
    * Position set within the package through setIndex and shown by getIndexText; it is 0 until
    * set.
    */
   private int index;
   /**
    * Running sum of getTotalContribution over the items passed to accumulate.
    */
   private long total;

   private boolean sortable;
   private boolean filterable;
   private boolean searchable;
   private boolean frozen;

   private String tooltip;

   protected Column(String label)
   {
      this(label, label);
   }

   protected Column(String key, String label)
   {
      this.key = key;
      this.label = label;

      // init runs inside the constructor, so overrides of init, getType, getDefaultWidth,
      // getRowFactor and createRenderer run before any subclass field initializers; a subclass can
      // return false from shouldInit to skip it.
      if (shouldInit())
      {
         init();
      }
   }

   public abstract Object getValue(T item);

   public abstract ColumnType getType();

   protected boolean shouldInit()
   {
      return true;
   }

   protected void init()
   {
      renderer = createRenderer();
      // The header text width is the lower bound, and the preferred width is raised to it when the
      // default is smaller: a header measured at 60 gives min 60, preferred max(60, 100) = 100 and
      // max 100 * 1 = 100, while a header of 150 gives 150 for all three.
      minWidth = ColumnWidths.headerWidth(key);
      preferredWidth = Math.max(minWidth, getDefaultWidth());
      int rowFactor = getRowFactor();
      // A row factor of -1 is kept as a max width of -1 instead of being multiplied, which would
      // give a negative multiple of the preferred width.
      if (rowFactor == -1)
      {
         maxWidth = -1;
      }
      else
      {
         maxWidth = preferredWidth * rowFactor;
      }
   }

   public int getSpan()
   {
      return 1;
   }

   public Column<T> setSortable(boolean sortable)
   {
      this.sortable = sortable;
      return this;
   }

   public boolean isSortable()
   {
      return sortable;
   }

   public boolean isFilterable()
   {
      return filterable;
   }

   public Column<T> setFilterable(boolean filterable)
   {
      this.filterable = filterable;
      return this;
   }

   public Column<T> setSearchable(boolean searchable)
   {
      this.searchable = searchable;
      return this;
   }

   public boolean isSearchable()
   {
      return searchable;
   }

   public String getKey()
   {
      return key;
   }

   /**
    * Changing the key also overwrites the label, so call setLabel afterwards to keep a different
    * label.
    */
   public void setKey(String key)
   {
      this.key = key;
      label = key;
   }

   public String getLabel()
   {
      return label;
   }

   public void setLabel(String label)
   {
      this.label = label;
   }

   public String getTooltip()
   {
      return tooltip;
   }

   public Column<T> setTooltip(String tooltip)
   {
      this.tooltip = tooltip;
      return this;
   }

   public TableCellRenderer getRenderer()
   {
      return renderer;
   }

   /**
    * Relies on the renderer built by init, so it needs init to have run or a renderer to have been
    * assigned.
    */
   public void configureRenderer(SearchPattern rl)
   {
      renderer.setHighlightPattern(rl);
   }

   public final int getPreferredWidth()
   {
      return preferredWidth;
   }

   public int getMinWidth()
   {
      return minWidth;
   }

   public int getMaxWidth()
   {
      return maxWidth;
   }

   /**
    * Half of DEFAULT_WIDTH, so 100; init raises it to the header width when that is larger and
    * multiplies it by getRowFactor for the max width.
    */
   protected int getDefaultWidth()
   {
      return DEFAULT_WIDTH / 2;
   }

   protected int getRowFactor()
   {
      return 1;
   }

   public boolean isSummable()
   {
      return false;
   }

   public boolean isFrozen()
   {
      return frozen;
   }

   public Column<T> setFrozen(boolean frozen)
   {
      this.frozen = frozen;
      return this;
   }

   public boolean isTypeFlagged()
   {
      return getType().isFlagged();
   }

   /**
    * Yields this column only when its type is flagged, so flat-mapping columns through toStream
    * drops the unflagged ones.
    */
   public Stream<Column<T>> toStream()
   {
      return isTypeFlagged() ? Stream.of(this) : Stream.empty();
   }

   public ColumnFormat getFormat()
   {
      return getType().getFormat();
   }

   public int getIndex()
   {
      return index;
   }

   void setIndex(int index)
   {
      this.index = index;
   }

   /**
    * Returns the long total boxed as a Long, which is 0 when nothing has contributed.
    */
   public Object getTotal()
   {
      return total;
   }

   /**
    * Adds getTotalContribution, which is 0 in the base class; call resetTotal before accumulating
    * again, or the old sum carries over.
    */
   public void accumulate(T item)
   {
      total += getTotalContribution(item);
   }

   public CalculationMode getCalculationMode()
   {
      return CalculationMode.NONE;
   }

   protected long getTotalContribution(T item)
   {
      return 0;
   }

   @Override
   public String toString()
   {
      return getKey();
   }

   public void resetTotal()
   {
      total = 0;
   }

   /**
    * Turns the formatted display value into text; a null display value stays null rather than
    * becoming "null".
    */
   public String getStringValue(T item)
   {
      Object o = getDisplayValue(item);
      return o == null ? null : o.toString();
   }

   public Object getDisplayValue(T item)
   {
      Object displayValue = getValue(item);
      TableCellRenderer renderer = getRenderer();
      // Of the renderers built in this class, only the styled-string and hex ones also implement
      // ValueFormatter and change the raw value (a HEX_NUMBER value of 255 becomes "0xff"); with
      // other renderers the raw value is returned unchanged.
      if (renderer instanceof ValueFormatter vf)
      {
         displayValue = vf.format(displayValue);
      }
      return displayValue;
   }

   public String getRowTooltip(ResultTreeRow row)
   {
      return null;
   }

   /**
    * Long.toHexString reads the value as unsigned, so 255 gives "0xff" and -1 gives
    * "0xffffffffffffffff".
    */
   protected String formatHex(long value)
   {
      return "0x" + Long.toHexString(value);
   }

   public boolean isNumericType()
   {
      return getType().isNumeric();
   }

   protected String getEmptyText()
   {
      return "";
   }

   public String getGroupName()
   {
      return null;
   }

   public String getIndexText()
   {
      return String.valueOf(index);
   }

   public enum CalculationMode
   {
      NONE,
      CALCULATE,
      DISPLAY
   }

   /**
    * Chooses a filter editor that fits the column type; CUSTOM falls to the default arm, so the
    * method returns null for it and callers must cope with having no editor.
    */
   public FilterEditor<T> createModel(FilterHost<T> parent)
   {
      FilterEditor<T> model = null;
      ColumnType type = getType();
      model = switch (type)
      {
         case FRACTIONAL_NUMBER -> new DoubleFilterEditor<>(parent, this);
         case INTEGER_NUMBER -> new LongFilterEditor<>(parent, this);
         case DURATION -> new TimeFilterEditor<>(parent, this);
         case FREQUENCY -> new FrequencyFilterEditor<>(parent, this);
         case PERCENTAGE -> new PercentFilterEditor<>(parent, this);
         case THROUGHPUT -> new EnumFilterPanel<>(parent, this);
         case ID -> new EqualityFilterEditor<>(parent, this);
         case BOOLEAN -> new BooleanFilterEditor<>(parent, this);
         case HEX_NUMBER, STRING, STYLED_STRING -> new TextFilterPanel<>(parent, this);
         default -> model;
      };
      return model;
   }

   public String getCellText(T item, JTable table)
   {
      // Renders the item's raw value as an unselected, unfocused cell at row and column -1, then
      // reads the label text; styled renderers report their plain text so no markup comes back.
      // The renderer component must be a JLabel.
      JLabel renderer = (JLabel)getRenderer().getTableCellRendererComponent(table, getValue(item), false, false, -1, -1);
      if (renderer instanceof StyledCellRenderer sr)
      {
         return sr.getPlainText();
      }
      return renderer.getText();
   }

   public boolean matchesFilter(T item, SearchPattern filter)
   {
      // Matches against the formatted display value, not the raw one; an item whose display value
      // is null never matches.
      Object value = getDisplayValue(item);
      return value != null && SearchMatcher.matches(value.toString(), filter);
   }

   public int compare(T item1, T item2)
   {
      return compareValues(getValue(item1), getValue(item2));
   }

   /**
    * Puts nulls before any non-null value; two Comparables go through compareComparables, and
    * anything else is ordered by comparing the toString results.
    */
   protected int compareValues(Object value1, Object value2)
   {
      if (value1 == null && value2 == null)
      {
         return 0;
      }
      if (value1 == null)
      {
         return -1;
      }
      if (value2 == null)
      {
         return 1;
      }

      if (value1 instanceof Comparable && value2 instanceof Comparable)
      {
         return compareComparables((Comparable)value1, (Comparable)value2);
      }
      else
      {
         return value1.toString().compareTo(value2.toString());
      }
   }

   /**
    * Hook that lets subclasses change how comparable values are ordered; the base uses natural
    * ordering.
    */
   protected int compareComparables(Comparable c1, Comparable c2)
   {
      return c1.compareTo(c2);
   }

   /**
    * Each type maps to a fixed renderer; a CUSTOM column must override this method, because the
    * base throws for that type.
    */
   protected HighlightRenderer createRenderer()
   {
      ColumnType columnType = getType();
      return switch (columnType)
      {
         case INTEGER_NUMBER ->
            new IntegerRenderer();
         case FRACTIONAL_NUMBER ->
            new FractionalRenderer();
         case HEX_NUMBER ->
            new HexRenderer();
         case DURATION ->
            new DurationRenderer();
         case THROUGHPUT ->
            new ThroughputRenderer();
         case FREQUENCY ->
            new FrequencyRenderer();
         case PERCENTAGE ->
            new PercentageRenderer();
         case STYLED_STRING ->
            new StyledStringRenderer();
         case STRING, ID, BOOLEAN ->
            new PlainRenderer();
         case CUSTOM ->
            throw new RuntimeException("No custom table cell renderer specified");
      };
   }

   /**
    * These factories pass this column to the filter they create, together with the value, range or
    * match mode.
    */
   public PhaseFilter<T> createBooleanFilter(boolean value)
   {
      return new BooleanFilter<>(this, value);
   }

   public AbstractTextFilter<T> createTextFilter(String label, MatchMode matchMode)
   {
      return new StringFilter<>(this, label, matchMode);
   }

   public PhaseFilter<T> createSelectorFilter(LongRange range)
   {
      return new LongFilter<>(this, range);
   }

   public PhaseFilter<T> createOptionFilter(DoubleRange doubleRange)
   {
      return new DoubleFilter<>(this, doubleRange);
   }

   /**
    * Left-aligned renderer used for STRING, ID and BOOLEAN columns and extended for styled
    * strings.
    */
   private static class PlainRenderer extends StyledCellRenderer
   {
      public PlainRenderer()
      {
         super(SwingConstants.LEFT, false, true);
      }
   }

   private static class StyledStringRenderer extends PlainRenderer implements ValueFormatter
   {
      public StyledStringRenderer()
      {
         // Turns on styled rendering, while format strips the markup so that getDisplayValue and
         // matchesFilter see plain text; null becomes an empty string.
         setStyled(true);
      }

      @Override
      public String format(Object value)
      {
         return value != null ? StyledLabelUtil.stripStyleMarkup(value.toString()) : "";
      }
   }

   /**
    * Inner rather than static so that format can call the enclosing column's formatHex and
    * getEmptyText, which lets Column subclasses change the hex text and the empty-cell text.
    */
   private class HexRenderer extends StyledCellRenderer implements ValueFormatter
   {
      private HexRenderer()
      {
         super(SwingConstants.LEFT, false, true);
         putClientProperty(ClientProperties.NUMERIC_CELL, Boolean.TRUE);
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
      {
         // The value is turned into hex text before the base class renders it, so the base
         // receives a String.
         super.customizeStyledLabel(table, format(value), isSelected, hasFocus, row, col);
      }

      public String format(Object value)
      {
         // A non-null value must be a Number; null shows the column's empty text.
         String text = value != null ? formatHex(((Number)value).longValue()) : getEmptyText();
         return text;
      }
   }

   private class FractionalRenderer extends StyledCellRenderer
   {
      private FractionalRenderer()
      {
         super(SwingConstants.RIGHT, false, true);
         putClientProperty(ClientProperties.NUMERIC_CELL, Boolean.TRUE);
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
      {
         super.customizeStyledLabel(table, formatNumber(value), isSelected, hasFocus, row, col);
      }

      private String formatNumber(Object value)
      {
         // Non-Number values, null included, show the empty text; numbers go through scaleValue,
         // NumberFormatter and decorateText in that order.
         return value instanceof Number ? decorateText(NumberFormatter.format(scaleValue(((Number)value).doubleValue()))) : getEmptyText();
      }

      protected double scaleValue(double value)
      {
         return value;
      }

      protected String decorateText(String text)
      {
         return text;
      }
   }

   private class PercentageRenderer extends FractionalRenderer
   {
      @Override
      protected double scaleValue(double value)
      {
         // A fraction of 0.125 is scaled to 12.5 before formatting, and the formatted text then
         // gets " %" appended.
         return value * 100;
      }

      @Override
      protected String decorateText(String text)
      {
         return text + " %";
      }
   }

   /**
    * Also a ListFormatter, so a DelegatingRenderer that wraps it returns it from getFormatter.
    */
   private class IntegerRenderer extends StyledCellRenderer implements ListFormatter
   {
      private IntegerRenderer()
      {
         super(SwingConstants.RIGHT, false, true);
         putClientProperty(ClientProperties.NUMERIC_CELL, java.lang.Boolean.TRUE);
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
      {
         // The value is read as a long, so a fractional Number is truncated before formatting;
         // null shows the empty text.
         String text = value != null ? NumberFormatter.format(((Number)value).longValue()) : getEmptyText();
         super.customizeStyledLabel(table, text, isSelected, hasFocus, row, col);
      }

      @Override
      public void appendText(List<String> texts, String text)
      {
         texts.add(text);
      }

      @Override
      public void appendValue(List<String> texts, Object value)
      {
         // Uses the value's own toString rather than NumberFormatter, so the value must be
         // non-null.
         texts.add(value.toString());
      }

   }
}
