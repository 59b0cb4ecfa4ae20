/*
 * Describes one table column over row objects of type T. Subclasses supply the cell value and its
 * sort type, and the base class derives a renderer and widths from them while the object is being
 * constructed. Tables then use the definition to render, search, compare and export cells. A long
 * aggregate can be summed per column by calling resetAggregate and then accumulate for each row.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.common.ClientProperties;
import com.welneria.framework.gui.TableSupport.StyledCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchCriteria;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.frontend.FrontendApplication;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnDefinition<T>
{
	public static enum CalculationMode
	{
		NONE,
		CALCULATE,
		DISPLAY;
	}
	
	private String name;
	private String label;

	private HighlightTableCellRenderer renderer;

	private int headerWidth;
	private int width;
	private int maxWidth;

	private boolean sortable;
	private boolean searchable;
	private boolean exportable;

	private int index;
	private long aggregate;
	private String tooltip;
	private boolean filterable;

	protected ColumnDefinition(String name)
	{
		this(name, name);
	}

	protected ColumnDefinition(String name, String label)
	{
		this.name = name;
		this.label = label;

		// initialize runs inside this constructor, so overrides of getType, createRenderer,
		// isStyled, getDefaultWidth and getRowHeightFactor are called before the subclass's own
		// fields are assigned. Such overrides must not depend on those fields, or the subclass
		// must return false from shouldInit and call initialize itself later.
		if (shouldInit())
		{
			initialize();
		}
	}

	public abstract Object getValue(T obj);

	protected abstract ColumnSortType getType();

	protected boolean shouldInit()
	{
		return true;
	}

	/**
	 * Widths come from the name, not the label. For example, a 60-pixel header with the default
	 * width of 100 gives width 100; factor 1 then gives maxWidth 100, and factor 3 would give 300.
	 */
	protected void initialize()
	{
		renderer = createRenderer();
		if (renderer instanceof StyledCellRenderer && isStyled())
		{
			((StyledCellRenderer) renderer).setStyled(true);
		}
		headerWidth = SortableHeaderRenderer.measureTextWidth(name);
		width = Math.max(headerWidth, getDefaultWidth());
		int factor = getRowHeightFactor();
		// A factor of -1 means there is no maximum width, and it is stored as -1.
		if (factor == -1)
		{
			maxWidth = -1;
		}
		else
		{
			maxWidth = width * factor;
		}
	}

	public int getSpan()
	{
		return 1;
	}

	public ColumnDefinition<T> setSortable(boolean sortable)
	{
		this.sortable = sortable;
		return this;
	}

	public boolean isSortable()
	{
		return sortable;
	}

	public boolean isSearchable()
	{
		return searchable;
	}

	public ColumnDefinition<T> setSearchable(boolean searchable)
	{
		this.searchable = searchable;
		return this;
	}

	public ColumnDefinition<T> setExportable(boolean exportable)
	{
		this.exportable = exportable;
		return this;
	}

	public boolean isExportable()
	{
		return exportable;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		this.label = name;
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

	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}

	public final TableCellRenderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Requires initialize to have run, since the renderer is only created there.
	 */
	public void applyStyle(SearchCriteria criteria)
	{
		renderer.setSearchCriteria(criteria);
	}

	public final int getWidth()
	{
		return width;
	}

	public int getHeaderWidth()
	{
		return headerWidth;
	}

	public int getMaxWidth()
	{
		return maxWidth;
	}

	protected int getDefaultWidth()
	{
		return 100;
	}

	protected int getRowHeightFactor()
	{
		return 1;
	}

	public boolean isMultiline()
	{
		return false;
	}

	public boolean isFilterable()
	{
		return filterable;
	}

	public ColumnDefinition<T> setFilterable(boolean filterable)
	{
		this.filterable = filterable;
		return this;
	}

	public String getDisplayText(T obj, JTable table)
	{
		// Renders the value through the column's own renderer, unselected and at row and column
		// -1, so the text matches what the cell shows. The cast requires the renderer component to
		// be a JLabel.
		JLabel rendererComponent = (JLabel) getRenderer().getTableCellRendererComponent(table, getValue(obj), false, false, -1, -1);
		if (rendererComponent instanceof StyledCellRenderer)
		{
			return ((StyledCellRenderer) rendererComponent).getCellText();
		}
		return rendererComponent.getText();
	}

	public boolean matches(T obj, SearchCriteria criteria)
	{
		Object value = getValue(obj);
		return value != null && SearchMatcher.matches(value.toString(), criteria);
	}

	public int compare(T obj1, T obj2)
	{
		return compareValues(getValue(obj1), getValue(obj2));
	}

	/**
	 * Nulls sort first: null against 5 gives -1, and two nulls are equal. Values that are not both
	 * Comparable fall back to comparing their toString texts.
	 */
	protected int compareValues(Object object1, Object object2)
	{
		if (object1 == null && object2 == null)
		{
			return 0;
		}
		if (object1 == null)
		{
			return -1;
		}
		if (object2 == null)
		{
			return 1;
		}
		if (object1 instanceof Comparable && object2 instanceof Comparable)
		{
			return compareComparables((Comparable) object1, (Comparable) object2);
		}
		else
		{
			return object1.toString().compareTo(object2.toString());
		}
	}

	private int compareComparables(Comparable comparable1, Comparable comparable2)
	{
		return comparable1.compareTo(comparable2);
	}

	/**
	 * FRACTIONAL_NUMBER and INTEGER_NUMBER get right-aligned number renderers. CUSTOM throws, so a
	 * CUSTOM column must override this method. Every other type gets a left-aligned styled
	 * renderer.
	 */
	protected HighlightTableCellRenderer createRenderer()
	{
		ColumnSortType type = getType();
		switch (type)
		{
		case FRACTIONAL_NUMBER:
			return new DoubleRenderer();
		case INTEGER_NUMBER:
			return new LongRenderer();
		case CUSTOM:
			throw new RuntimeException("No custom table cell renderer specified");
		default:
			return new StyledCellRenderer(SwingConstants.LEFT, false, true);
		}
	}

	public SortDirection getFormatter()
	{
		return getType().getSortOrder();
	}

	protected boolean isStyled()
	{
		return false;
	}

	void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Boxes the running long sum, which stays 0 unless computeAggregate is overridden.
	 */
	public Object getAggregate()
	{
		return aggregate;
	}

	/**
	 * The sum keeps growing across calls, so resetAggregate must run before each new pass over the
	 * rows. Totals beyond the long range wrap around.
	 */
	public void accumulate(T obj)
	{
		aggregate += computeAggregate(obj);
	}

	public CalculationMode getCalculationMode()
	{
		return CalculationMode.NONE;
	}

	protected long computeAggregate(T obj)
	{
		return 0;
	}

	public String toString()
	{
		return getName();
	}

	public void resetAggregate()
	{
		aggregate = 0;
	}

	public String format(Object value)
	{
		return value == null ? null : value.toString();
	}

	public String getGroupValue(TreeRow row)
	{
		return null;
	}

	protected String formatDouble(double doubleValue)
	{
		return String.valueOf(doubleValue);
	}

	public boolean isString()
	{
		return getType() == ColumnSortType.STRING;
	}

	protected String getEmptyText()
	{
		return "";
	}

	/**
	 * Right-aligned renderer that marks itself as a number cell and shows values through
	 * formatDouble, so subclasses can change the number text by overriding that method.
	 */
	private class DoubleRenderer extends StyledCellRenderer
	{
		private DoubleRenderer()
		{
			super(SwingConstants.RIGHT, false, true);
			putClientProperty(ClientProperties.NUMBER_CELL, Boolean.TRUE);
		}

		protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// A null value shows getEmptyText instead; any non-null value must be a Number or the
			// cast fails.
			super.customizeStyledLabel(table, value != null ? formatDouble(((Number) value).doubleValue()) : getEmptyText(), isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Formats whole numbers through the application's number formatter. As a ValueCollector it
	 * adds raw values to a text list by their plain toString, without that formatting.
	 */
	private class LongRenderer extends StyledCellRenderer implements ValueCollector
	{
		private LongRenderer()
		{
			super(SwingConstants.RIGHT, false, true);
			putClientProperty(ClientProperties.NUMBER_CELL, Boolean.TRUE);
		}

		@Override
		protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.customizeStyledLabel(table, value != null ? FrontendApplication.formatNumber(((Number) value).longValue()) : getEmptyText(), isSelected, hasFocus, row, column);
		}

		@Override
		public void addString(List<String> texts, String text)
		{
			texts.add(text);
		}

		@Override
		public void addValue(List<String> texts, Object value)
		{
			texts.add(value.toString());
		}
	}
}
