/*
 * Adds row filtering to the data table model. While columns are built, subclasses register a
 * subset of them through addFilterColumn. A row is kept if any of those columns, or only the
 * column chosen in the owner's selector, matches the selector's matchers. In compact mode, changes
 * aren't fired and renderers are wrapped in cached StyledCellRendererAdapters.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.StyledTableCellRenderer;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.table.TableCellRenderer;

public abstract class FilteredTableModel<T> extends DataTableModel<T>
{
	private List<DataColumn<T>> filterColumns;
	private Map<Integer,HighlightTableCellRenderer> rendererMap = new HashMap<Integer,HighlightTableCellRenderer>();

	protected FilteredTableModel( AbstractTableView owner )
	{
		super( owner );
	}

	@Override
	public void rebuildColumns()
	{
		// Reset before the superclass calls addColumns, where addFilterColumn appends to this
		// list.
		filterColumns = new ArrayList<DataColumn<T>>();
		super.rebuildColumns();
	}

	protected boolean matchesFilter( T row, ColumnFilterPanel filterPanel )
	{
		Matcher[] matchers = filterPanel.getMatchers();
		// No matchers means no filter, so every row passes.
		if ( matchers == null ) return true;

		DataColumn filterColumn = filterPanel.getSelectedColumn();
		// The selected column is compared by identity, so it must be the same instance as the one
		// in filterColumns.
		for ( DataColumn<T> column: filterColumns )
		{
			String value = column.format( column.getValue( row ) );

			// If we have a filter column, filter based on that column only.
			if ( ( filterColumn == null ) || ( filterColumn == column ) )
			{
				if ( matchesAny( value, matchers ) )
					return true;
			}
		}

		return false;
	}

	public List<DataColumn<T>> getFilterColumns()
	{
		return filterColumns;
	}

	protected DataColumn<T> addFilterColumn( DataColumn<T> column )
	{
		filterColumns.add( column );
		return column;
	}

	@Override
	public AbstractTableView getOwner()
	{
		return ( AbstractTableView ) super.getOwner();
	}

	@Override
	protected final ArrayList<?> filterRows( ArrayList<?> rows )
	{
		ArrayList result = new ArrayList();
		for( Object row: rows )
		{
			T rowItem = getRowItem( row );
			if ( passesFilter( rowItem ) )
				result.add( rowItem );
		}

		return result;
	}

	protected boolean passesFilter( T rowItem )
	{
		return matchesFilter( rowItem, getOwner().getSelector() );
	}

	@Override
	protected boolean shouldFireChanges()
	{
		return !isCompact();
	}

	protected boolean isCompact()
	{
		return false;
	}

	@Override
	protected TableCellRenderer createRenderer( int columnIndex )
	{
		if ( isCompact() )
		{
			TableCellRenderer renderer = super.createRenderer( columnIndex );
			// One adapter is created per column index and reused; the wrapped renderer must be a
			// StyledTableCellRenderer.
			HighlightTableCellRenderer adapter = rendererMap.get( columnIndex );
			if ( adapter == null )
			{
				adapter = new StyledCellRendererAdapter( ( StyledTableCellRenderer ) renderer );
				rendererMap.put( columnIndex, adapter );
			}
			return adapter;
		}
		else
			return super.createRenderer( columnIndex );
	}
}
