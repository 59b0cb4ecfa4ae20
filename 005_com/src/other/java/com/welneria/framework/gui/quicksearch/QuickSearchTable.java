/*
 * Sortable table that searches the chosen columns row by row, marks the match row, and passes row
 * expansion on to a TableHover helper. find asks findNext for a row; searchRows scans the rows,
 * stores the hit in matchRow and fires row updates. getValueAt then gives the match cells'
 * SearchCellRenderer the current search context, so only those cells paint a highlight. The model
 * must be an AbstractTableModel, because searchRows and onEnd cast it to read values and fire
 * repaint events. Sorting resets the search through sortChanged.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.expansion.Expandable2;
import com.welneria.framework.gui.expansion.TableHover;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableHeader;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table that supports quick search and row expansion.  Subclasses can register
 * editors and renderers and implement matchesValue to control the default 
 * search match functionality.
 */
public class QuickSearchTable extends SortableTable implements Expandable2,
		QuickSearchListener, Lifecycle {

	static {
		// Installs the library's default renderers before Object values get a left-aligned label
		// renderer.
		CellRendererManager.initDefaultRenderer();
		CellRendererManager.registerRenderer(java.lang.Object.class,
				new TableUtils.LabelCellRenderer(SwingConstants.LEFT, false, true));
	}

	private SearchController searchHandler;
	/**
	 * Row of the current match, or -1 when there is none; searchRows sets it and onEnd clears it.
	 */
	protected int matchRow = -1;
	private TableHover viewHelper;
	/**
	 * Empty by default, so nothing matches until setSearchColumns names the columns to search.
	 */
	private int[] searchColumns = new int[0];

	public QuickSearchTable() {
		super();
		initSearch();
	}

	public QuickSearchTable(TableModel dm) {
		super(dm);
		initSearch();
	}

	public QuickSearchTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		initSearch();
	}

	public QuickSearchTable(TableModel dm, TableColumnModel cm,
			ListSelectionModel sm) {
		super(dm, cm, sm);
		initSearch();
	}

	public QuickSearchTable(int numRows, int numColums) {
		super(numRows, numColums);
		initSearch();
	}

	public QuickSearchTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		initSearch();
	}

	public QuickSearchTable(Vector<? extends Vector> rowData, Vector<?> columnNames) {
		super(rowData, columnNames);
		initSearch();
	}

	private void initSearch() {
		setRowHeight( ThemeColors.table_row_height );
		// viewHelper has to exist before setExpansionEnabled and setExpansionHeight below, because
		// both pass their calls on to it.
		viewHelper = new TableHover(this);
		searchHandler = new SearchController(this);
		setFillsViewportHeight(true);      
		setExpansionEnabled(true);
		setExpansionHeight( 1 );
		
		// Called from the constructor, so an override runs before the subclass's own fields are
		// set.
		if (isSearchEnabled()) {
			addKeyListener( searchHandler.getKeyListener() );
		}
	}
	
	public int[] getSearchColumns() {
		return searchColumns;
	}
	
	/**
	 * Array of column index values that are searched.
	 */
	public void setSearchColumns(final int[] searchColumns) {
		this.searchColumns = searchColumns;
	}
	
	@Override
	public void setExpansionEnabled(final boolean expansionEnabled) {
		viewHelper.setExpansionEnabled(expansionEnabled);
	}

	@Override
	public boolean isExpansionActive() {
		return viewHelper.isExpansionActive();
	}

	@Override
	public int getExpansionLevel() {
		return viewHelper.getExpansionLevel();
	}

	@Override
	public void hideExpansion() {
		viewHelper.hideExpansion();
	}

	@Override
	public void restoreExpansion() {
		viewHelper.restoreExpansion();
	}

	@Override
	public void setExpansionHeight(int rowHeight) {
		viewHelper.setExpansionHeight(rowHeight);
	}

	@Override
	public void setExpansionLevel(int expansionState) {
		viewHelper.setExpansionLevel(expansionState);
	}

	@Override
	public void startSearch() {
		searchHandler.install(this);
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean find(SearchContext context, SearchMode mode) {
		// This local hides the field; findNext leaves the hit in the matchRow field and returns
		// it.
		final int matchRow = findNext( context, mode );
		if ( matchRow > -1 ) {
			selectMatchRow( matchRow );
			return true;
		}
		return false;
	}
	
	private int findNext( SearchContext context, SearchMode mode ) {
		final int size = getRowCount();
		if (size == 0) return -1;

		int fromIndex = 0;
		int end = size;
		if (matchRow > -1) {
			// Example with ten rows and a match at 5: NORMAL scans 5 to 9 then wraps to 0 to 4,
			// NEXT scans 6 to 9, and PREVIOUS scans 4 down to 0.
			fromIndex = matchRow;
			if (mode == SearchMode.QUICKSEARCH_NEXT && fromIndex < size - 1) {
				fromIndex++;
			} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS && fromIndex > 0) {
				fromIndex--;
				// An end of 0 below fromIndex makes searchRows step backwards down to row 0,
				// including it.
				end = 0;
			}
		}

		boolean found = searchRows(context, fromIndex, end);

		// search from beginning if not yet found
		if (!found && mode == SearchMode.QUICKSEARCH_NORMAL && fromIndex > 0) {
			found = searchRows(context, 0, fromIndex);
		}

		if (!found && mode == SearchMode.QUICKSEARCH_NORMAL) {
			// Only NORMAL reports a miss; NEXT or PREVIOUS without a hit returns the unchanged
			// matchRow, which is selected again.
			return -1;
		}

		return matchRow;
	}
	
	public boolean searchRows(SearchContext context, int fromIndex, int end) {
		final int oldRow = matchRow;
		// Counts upward with end excluded when end is above fromIndex, and otherwise counts
		// downward with end included.
		final int inc = end > fromIndex ? 1 : -1;

		for (int i = fromIndex; inc > 0 ? i < end : i >= end; i += inc) {
			for (int j : searchColumns ){
				// Reads the model with i as the row index for each listed column.
				final Object value = ((AbstractTableModel)getModel()).getValueAt(i, j);
				if (value != null) {
					if (matchesValue(value, context)) {
						matchRow = i;
						// repaint
						if (oldRow > -1) {
							((AbstractTableModel)getModel())
									.fireTableRowsUpdated(oldRow, oldRow);
						}
						((AbstractTableModel)getModel())
								.fireTableRowsUpdated(matchRow, matchRow);
						return true;
					}
				}
			}
		}

		// On a miss the current match row is still repainted.
		if (matchRow > -1) {
			((AbstractTableModel)getModel()).fireTableRowsUpdated(matchRow, matchRow);
		}
		return false;
	}

	/**
	 * Override this method for custom search logic for every column in a table.
	 * The default is to use toString() to get text from the value and then
	 * compare it to the search text.
	 */
	protected boolean matchesValue( Object value, SearchContext context ) {
		// Values are compared through their toString text.
		return TextMatcher.matches( value.toString(), context );
	}
	
	protected boolean wrapsSearch() {
		return false;
	}
	
	@Override
	public Object getValueAt(int row, int column) {
		// Renderers are shared, so each cell sets the context: match-row cells in search columns
		// get it and all others get null, which stops earlier state leaking into other cells.
		// JTable reads the value just before it renders the cell.
		if ( row == matchRow && isSearchColumn(column) ) {
			setCellSearchState( row, column, searchHandler.getContext() );
		}
		else {
			setCellSearchState( row, column, null );
		}
		return super.getValueAt(row, column);
	}
	
	private void setCellSearchState(int row, int column, SearchContext context) {
		TableCellRenderer r = getCellRenderer(row, column);
		if ( r instanceof SearchCellRenderer ) {
			((SearchCellRenderer)r).setSearchContext( context );
		}
	}
	
	private boolean isSearchColumn( int column ) {
		for ( int matchColumn : searchColumns ) {
			if ( matchColumn == column ) return true;
		}
		return false;
	}

	/**
	 * Reset highlight row.
	 */
	@Override
	public void onEnd() {
		if (matchRow > -1) {
			int oldRow = matchRow;
			// Cleared before the event fires so the repaint draws the row without a highlight.
			matchRow = -1;
			((AbstractTableModel)getModel()).fireTableRowsUpdated(oldRow, oldRow);
		}
	} 

	public void selectMatchRow(int matchRow) {
		if (matchRow > -1) {
			// Scrolls to the row's first cell, then selects only that row.
			Rectangle rect = getCellRect(matchRow, 0, true);
			scrollRectToVisible(rect);
			ListSelectionModel selModel = getSelectionModel();
			selModel.setSelectionInterval(matchRow, matchRow);
		} else {
			searchHandler.noMatch();
		}
	}
	
	protected boolean isSearchEnabled() {
		return true;
	}
	
	@Override
	public void sortChanged(SortEvent event) {
		super.sortChanged(event);
		searchHandler.reset(); // reset search when sort is executed
	}
	
	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		// remove row expansion on mouse wheel event
		hideExpansion();
		super.processMouseWheelEvent(e);
	}
	
	@Override
	public void updateUI() {
	   super.updateUI();
	   // Each updateUI call installs a new SortableTableHeader for the current column model.
	   setTableHeader(new SortableTableHeader(getColumnModel()));
	}
	
}
