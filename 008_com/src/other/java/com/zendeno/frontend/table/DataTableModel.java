/*
 * Backs a sortable table with a list of DataColumn objects that subclasses fill in addColumns.
 * Each raw row object is turned into an item of type T through getRowItem. Column names, widths,
 * renderers, values, search matching, sorting and footer totals are answered by the column at the
 * requested index. rebuildColumns numbers the columns by list position, and every index-based
 * lookup uses that number.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.sylanex.ui.widgets.table.CellRendererSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableCellRenderer;

public abstract class DataTableModel<T> extends SortableTableModel implements ColumnProvider
{
	private List<DataColumn<T>> columns;
	private CellRendererSupport.ColumnRenderer[] rendererCache;

	protected DataTableModel( AbstractTablePanel owner )
	{
		super( owner );
		// When hasColumns is false, columns stays null until setColumns or rebuildColumns is
		// called.
		if ( hasColumns() )
			initColumns();
	}

	protected abstract T getRowItem( Object objectRow );

	protected void initColumns()
	{
		rebuildColumns();
	}

	public List<DataColumn<T>> getColumns()
	{
		return columns;
	}

	public void rebuildColumns()
	{
		columns = new ArrayList<DataColumn<T>>();
		addColumns( columns );

		// Set column indices. Relative order of columns is taken from order in columns list.
		int columnIndex = 0;
		for ( DataColumn<T> column: columns )
		{
			column.setIndex( columnIndex++ );

			// Each visible column overwrites the sort column, so the last visible one in list
			// order becomes the sort column.
			if ( column.isVisible() )
				setSortColumn( column.getIndex() );
		}
	}

	protected void setColumns( List<DataColumn<T>> columns )
	{
		this.columns = columns;
	}

	protected boolean hasColumns()
	{
		return true;
	}

	protected void addColumns( List<DataColumn<T>> columns )
	{
	}

	@Override
	protected Comparator<Object> createComparator()
	{
		return new ColumnComparator();
	}

	@Override
	protected int defaultSortColumn()
	{
		return 0;
	}

	@Override
	public int getColumnSpan( int columnIndex )
	{
		return columns.get( columnIndex ).getSpan();
	}

	@Override
	protected int getColumnWidth( int columnIndex )
	{
		return getColumnAt( columnIndex ).getWidth();
	}

	@Override
	protected int getMinColumnWidth( int columnIndex )
	{
		return getColumnAt( columnIndex ).getHeaderWidth();
	}

	@Override
	protected int getMaxColumnWidth( int columnIndex )
	{
		return getColumnAt( columnIndex ).getMaxWidth();
	}

	@Override
	public String getColumnName( int columnIndex )
	{
		return getColumnAt( columnIndex ).getHeader();
	}

	@Override
	protected TableCellRenderer createRenderer( int columnIndex )
	{
		return getColumnAt( columnIndex ).getRenderer();
	}

	@Override
	public int getColumnCount()
	{
		return columns.size();
	}

	@Override
	public Object getValueAt( int rowIndex, int columnIndex )
	{
		return getDisplayValue( rowIndex, columnIndex, getItemAt( rowIndex ) );
	}

	@Override
	public Object getDisplayValue( int rowIndex, int columnIndex, Object rowItem )
	{
		DataColumn column = getColumnAt( columnIndex );

		// One renderer serves every row of a column, so on each call the highlight text is set for
		// the selected row and cleared for all other rows.
		if ( rowIndex == selectedRow )
			column.setRendererText( getTitle() );
		else
			column.setRendererText( null );

		return column.getValue( getRowItem( rowItem ) );
	}

	@Override
	protected boolean matchesRow( Object row, String pattern )
	{
		T item = getRowItem( row );

		for( DataColumn<T> column: columns )
			if ( column.matches( item, pattern, false ) )
				return true;

		return false;
	}

	@Override
	public CellRendererSupport.ColumnRenderer[] getFilterTypes()
	{
		// Built on the first call and reused afterwards; it holds only columns whose renderer is a
		// HighlightTableCellRenderer.
		if ( rendererCache == null )
		{
			List<CellRendererSupport.ColumnRenderer> cache = new ArrayList<CellRendererSupport.ColumnRenderer>();
			for ( DataColumn<T> column: columns )
			{
				TableCellRenderer renderer = createRenderer( column.getIndex() );
				if ( renderer instanceof HighlightTableCellRenderer )
					cache.add( new CellRendererSupport.ColumnRenderer( ( HighlightTableCellRenderer ) renderer, column.getIndex() ) );
			}

			rendererCache = cache.toArray( new CellRendererSupport.ColumnRenderer[ cache.size() ] );
		}

		return rendererCache;
	}

	public T getItemAt( int row )
	{
		return getRowItem( getRow( row ) );
	}

	protected DataColumn<T> getColumnAt( int columnIndex )
	{
		// Accepts 0 up to size minus 1; anything else, including -1 from indexOfColumn, raises
		// IllegalArgumentException.
		if ( ( columnIndex >= 0 ) && ( columnIndex < columns.size() ) )
			return columns.get( columnIndex );
		else
			throw new IllegalArgumentException( "column " + columnIndex );
	}

	@Override
	protected void postProcess( ArrayList<?> rows )
	{
		// Only when the owner shows totals are they reset to zero and summed over the rows passed
		// in.
		if ( getOwner().hasTotals() )
		{
			for ( DataColumn<T> column: columns )
				if ( column.isTotaled() )
					column.resetTotal();

			for( Object row: rows )
			{
				T rowItem = getRowItem( row );
				for ( DataColumn<T> column: columns )
					if ( column.isTotaled() )
						column.accumulate( rowItem );
			}
		}
	}

	protected int indexOfColumn( Class<? extends DataColumn> columnClass )
	{
		for ( DataColumn<T> column: columns )
			if ( column.getClass() == columnClass )
				return column.getIndex();
		return -1;
	}

	@Override
	public Object getFooterValue( int columnIndex )
	{
		DataColumn<T> column = getColumnAt( columnIndex );
		// A summed column shows the "Total:" label, a totaled column its total, and other columns
		// nothing.
		if ( column.isSummed() )
			return "Total:";
		if ( column.isTotaled() )
			return column.getTotal();

		return null;
	}

	@Override
	public int getSummedColumn()
	{
		for ( DataColumn<T> column: columns )
			if ( column.isSummed() )
				return column.getIndex();

		// Falls back to column 0 when no column is summed.
		return 0;
	}

	public DataColumn<T> findColumn( Class<? extends DataColumn<T>> columnClass )
	{
		for ( DataColumn<T> column: columns )
			if ( column.getClass() == columnClass )
				return column;
		return null;
	}

	@Override
	public String toText( Object objectRow )
	{
		DataColumn<T> column = findTextColumn();
		if ( column != null )
		{
			T row = getRowItem( objectRow );
			return column.getValue( row ).toString();
		}
		else
			return super.toText( objectRow );
	}

	protected DataColumn<T> findTextColumn()
	{
		DataColumn<T> textColumn = null;
		int widest = 0;
		// Picks the STRING column with the largest minimum width. With minimums 100, 150 and 150,
		// the first 150 wins because a tie doesn't replace it; the result is null if there is no
		// STRING column.
		for ( DataColumn<T> column: columns )
			if ( ( column.getColumnType() == ColumnType.STRING ) && ( column.getMinWidth() > widest ) )
			{
				widest = column.getMinWidth();
				textColumn = column;
			}
		return textColumn;
	}

	private class ColumnComparator implements Comparator<Object>
	{
		@Override
		public int compare( Object row1, Object row2 )
		{
			T value1 = getRowItem( row1 );
			T value2 = getRowItem( row2 );

			DataColumn<T> column = getColumnAt( getSortColumn() );
			// Descending order negates the column's result, so 1 becomes -1.
			return ( isSortDescending() ? -1 : 1 ) * column.compare( value1, value2 );
		}
	}
}
