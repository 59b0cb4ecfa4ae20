/*
 * Describes one table column over row items of type T: how a row's value is read, compared,
 * matched against a search pattern, rendered and totaled. The constructor calls initialize, which
 * sets up the renderer and widths from the column type, the header text and overridable width
 * hooks. Totals live in the column itself; the owning model resets and accumulates them.
 */
package com.zendeno.frontend.table;

import com.zendeno.frontend.FrontendApplication;
import com.sylanex.ui.html.HtmlEscaper;
import com.sylanex.ui.widgets.Renderers;
import com.sylanex.ui.widgets.table.HighlightRenderer;
import com.sylanex.ui.widgets.table.SearchMatcher;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public abstract class DataColumn<T>
{
	private HighlightRenderer renderer;
	private String header;
	private int width;
	private int headerWidth;
	private int maxWidth;
	private boolean visible;
	private boolean summed;
	private int index;
	private long total;

	protected DataColumn( String header )
	{
		this.header = header;
		// initialize runs inside this constructor, so the subclass overrides it calls see their
		// subclass's own fields still unassigned.
		if ( needsInit() )
			initialize();
	}

	public abstract Object getValue( T rowItem );

	protected abstract ColumnType getColumnType();

	protected boolean needsInit()
	{
		return true;
	}

	protected void initialize()
	{
		renderer = createRenderer();
		if ( ( renderer instanceof Renderers.TextRenderer ) && usesBoldHeader() )
			( ( Renderers.TextRenderer ) renderer ).setBold( true );
		headerWidth = SortHeaderRenderer.measureText( header );
		// Example: a header measuring 60 with the default minimum of 100 gives width 100 and, at
		// one line, maxWidth 100. Three lines give a maxWidth of 300, and a line count of -1 gives
		// -1.
		width = Math.max( headerWidth, getMinWidth() );
		int tempLineCount = getLineCount();
		if ( tempLineCount == -1 ) maxWidth = -1;
		else maxWidth = width * tempLineCount;
	}

	public int getSpan()
	{
		return 1;
	}

	public DataColumn<T> setVisible( boolean visible )
	{
		this.visible = visible;
		return this;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public DataColumn<T> setSummed( boolean summed )
	{
		this.summed = summed;
		return this;
	}

	public boolean isSummed()
	{
		return summed;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader( String header )
	{
		this.header = header;
	}

	public final TableCellRenderer getRenderer()
	{
		return renderer;
	}

	public void setRendererText( String text )
	{
		renderer.setHighlightText( text );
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

	protected int getMinWidth()
	{
		return 100;
	}

	protected int getLineCount()
	{
		return 1;
	}

	public boolean isAggregate()
	{
		return false;
	}

	public boolean matches( T rowItem, String pattern, boolean isRegex )
	{
		Object tempValue = getValue( rowItem );
		return tempValue != null && SearchMatcher.matches( tempValue.toString(), pattern, isRegex );
	}

	public int compare( T item1, T item2 )
	{
		Object value1 = getValue( item1 );
		Object value2 = getValue( item2 );
		return compareValues( value1, value2 );
	}

	protected int compareValues( Object value1, Object value2 )
	{
		final int result;

		// Nulls sort first, so null against 5 gives -1. When either value isn't Comparable, the
		// string forms are compared.
		if ( value1 == null && value2 == null )
			result = 0;
		else if ( value1 == null )
			result = -1;
		else if ( value2 == null )
			result = 1;
		else if ( ( value1 instanceof Comparable ) && ( value2 instanceof Comparable ) )
			result = compareComparables( ( Comparable ) value1, ( Comparable ) value2 );
		else
			result = value1.toString().compareTo( value2.toString() );

		return result;
	}

	@SuppressWarnings( { "unchecked" } )
	private int compareComparables( Comparable o1, Comparable o2 )
	{
		return o1.compareTo( o2 );
	}

	protected HighlightRenderer createRenderer()
	{
		ColumnType type = getColumnType();
		// STRING falls through to the left-aligned default. A CUSTOM column must override this
		// method or its construction throws.
		switch( type )
		{
			case FRACTIONAL_NUMBER:
				return new Renderers.TextRenderer( SwingConstants.RIGHT, false, true );
			case INTEGER_NUMBER:
				return new NumberCellRenderer();
			case CUSTOM:
				throw new RuntimeException( "No custom table cell renderer specified" );
		}

		return new Renderers.TextRenderer( SwingConstants.LEFT, false, true );
	}

	protected boolean usesBoldHeader()
	{
		return false;
	}

	void setIndex( int index )
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	public Object getTotal()
	{
		// Returned boxed as a Long.
		return total;
	}

	public void accumulate( T rowItem )
	{
		// The default getTotalValue adds 0, so only columns that override it build a total.
		total += getTotalValue( rowItem );
	}

	public boolean isTotaled()
	{
		return false;
	}

	protected long getTotalValue( T rowItem )
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return header;
	}

	public void resetTotal()
	{
		total = 0;
	}

	private static class NumberCellRenderer extends Renderers.TextRenderer
	{
		private NumberCellRenderer()
		{
			super( SwingConstants.RIGHT, false, true );
			putClientProperty( HtmlEscaper.NUMBER_PROPERTY, Boolean.TRUE );
		}

		@Override
		protected void customizeStyledLabel( JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column )
		{
			// Values are cast to Number and truncated by longValue before formatting, so 12.7
			// formats as 12; null renders as an empty string.
			super.customizeStyledLabel( table, ( value != null ) ?  FrontendApplication.formatNumber( ( ( Number ) value ).longValue() ) : "", isSelected, isFocused, row, column );
		}
	}

	public String format( Object value )
	{
		// Expects a non-null value; filtering matches against this text.
		return value.toString();
	}

	public String getExportName(ExpandableValueRow row)
	{
		// null leaves the column out of row export.
		return null;
	}
}
