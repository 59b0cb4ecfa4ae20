/*
 * Sortable table with quick search over chosen columns, with auto-hiding editors delegated to
 * AutoHideEditorHelper. search asks findMatchRow for a row, and searchRange stores the result in
 * matchRow and fires row updates so the old and new rows repaint. During painting, getValueAt
 * passes the query to a QuickSearchCellRenderer for the matched row's highlight columns, and that
 * renderer draws the highlight. Every constructor calls init, and sort changes refresh the search.
 */
package com.welneria.framework.gui.search;

import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.editor.AutoHideEditorHelper;
import com.welneria.framework.gui.editor.AutoHideEditorSupport;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableHeader;

import java.awt.event.MouseWheelEvent;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SearchableTable extends SortableTable implements AutoHideEditorSupport, SearchSupport, Searchable {
	static {
		// Registers the Object renderer in CellRendererManager's static registry after its
		// defaults are initialised.
		CellRendererManager.initDefaultRenderer();
		CellRendererManager.registerRenderer(Object.class, new TableSupport.StyledCellRenderer(2, false, true));
	}

	private SearchKeyHandler searchHandler;
	/**
	 * -1 means there is no current match.
	 */
	protected int matchRow = -1;
	private AutoHideEditorHelper delegate;
	/**
	 * Empty by default, so searchRange matches nothing until columns are set.
	 */
	private int[] highlightColumns = new int[0];

	public SearchableTable() {
		init();
	}

	public SearchableTable(TableModel dm) {
		super(dm);
		init();
	}

	public SearchableTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		init();
	}

	public SearchableTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		init();
	}

	public SearchableTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		init();
	}

	public SearchableTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		init();
	}

	public SearchableTable(final Vector<? extends Vector> rowData, final Vector<?> columnNames) {
		super(rowData, columnNames);
		init();
	}

	private void init() {
		// The row height updater is registered with ComponentConfigurer.
		ComponentConfigurer.registerUpdater(this, SearchableTable::applyRowHeight);
		delegate = new AutoHideEditorHelper(this);
		searchHandler = new SearchKeyHandler(this);
		setFillsViewportHeight(true);
		setAutoHideEditors(true);
		setAutoHideMode(1);
		// isQuickSearchEnabled runs during construction, so an override cannot rely on subclass
		// fields being initialised.
		if (isQuickSearchEnabled())
			addKeyListener(searchHandler.getKeyListener());
	}

	private void applyRowHeight() {
		setRowHeight(LafMetrics.getRowHeight());
	}

	public int[] getHighlightColumns() {
		return highlightColumns;
	}

	/**
	 * The model column indices to highlight are specified in this array.
	 */
	public void setHighlightColumns(int[] highlightColumns) {
		// The array is stored as given, not copied.
		this.highlightColumns = highlightColumns;
	}

	@Override
	public void setAutoHideEditors(boolean autoHide) {
		delegate.setAutoHideEditors(autoHide);
	}

	@Override
	public boolean isAutoHideEditors() {
		return delegate.isAutoHideEditors();
	}

	@Override
	public int getAutoHideMode() {
		return delegate.getAutoHideMode();
	}

	@Override
	public void hideEditors() {
		delegate.hideEditors();
	}

	@Override
	public void updateEditors() {
		delegate.updateEditors();
	}

	@Override
	public void setAutoHideMode(int enable) {
		delegate.setAutoHideMode(enable);
	}

	@Override
	public void setAutoHideOption(final int value) {
		delegate.setAutoHideOption(value);
	}

	@Override
	public void startSearch() {
		searchHandler.showSearch(this);
	}

	@Override
	public void searchStarted() {
	}

	/**
	 * Execute a search.
	 * @return true if a match is found, it will also scroll the found row into view.
	 */
	@Override
	public boolean search(RowSelection select, SearchMode mode) {
		final int rowIndex = findMatchRow(select, mode);
		if (rowIndex > -1) {
			scrollToRow(rowIndex);
			return true;
		}
		return false;
	}
	
	/** 
	 * Clears the current match.
	 */
	@Override
	public void endSearch() {
		// The model must be an AbstractTableModel. The update repaints the old row without its
		// highlight.
		if (matchRow > -1) {
			int previous = matchRow;
			matchRow = -1;
			((AbstractTableModel) getModel()).fireTableRowsUpdated(previous, previous);
		}
	}

	public void scrollToRow(int rowIndex) {
		if (rowIndex > -1) {
			// Scrolls to the row's first cell, including spacing, then selects that row alone.
			scrollRectToVisible(getCellRect(rowIndex, 0, true));
			ListSelectionModel rsm = getSelectionModel();
			rsm.setSelectionInterval(rowIndex, rowIndex);
		} else {
			// A negative row hides the search popup.
			searchHandler.hideSearch();
		}
	}

	protected boolean isQuickSearchEnabled() {
		return true;
	}

	private int findMatchRow(RowSelection select, SearchMode mode) {
		final int currentRow, nextRow;
		final int rowCount = getRowCount();
		if (rowCount == 0)
			return -1;
		
		nextRow = rowCount;
		currentRow = 0;
		
		int r = currentRow,n = nextRow;
		if (matchRow > -1) {
			r = matchRow; // current
			// With 10 rows and a match at 4, next scans 5 to 9 and previous scans 3 down to 0. At
			// the last row, next rescans from the current row.
			if (mode == SearchMode.QUICKSEARCH_NEXT && 
					r < rowCount - 1) {
				r++;
			} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS && r > 0) {
				r--;
				n = 0;
			}
		}

		// a normal search wraps around to the first row if nothing is found after the current one
		if (searchRange(select, r, n))
			return matchRow;

		if (mode == SearchMode.QUICKSEARCH_NORMAL){
			if (r > 0){
				// Normal mode wraps around to rows before the start.
				if (searchRange(select, 0, r)){
					return matchRow;
				}
			}
		}
		
		if (mode == SearchMode.QUICKSEARCH_NORMAL)
			return -1;
		
		// Next and previous return the unchanged match, so search still succeeds and the old row
		// stays selected.
		return matchRow;
	}

	public boolean searchRange(RowSelection select, final int currentRow, final int nextRow) {
		final int oldMatch = matchRow;
		final int step = (nextRow > currentRow) ? 1 : -1;
		final AbstractTableModel model = (AbstractTableModel) getModel();
		// Forward scans exclude nextRow, while backward scans include it.
		for (int r = currentRow; step > 0 ? r < nextRow : r >= nextRow; r = r + step) {
			for (int col : highlightColumns) {
				final Object value = model.getValueAt(r, col);
				// Null cells are skipped, and the first matching column decides the row.
				if (value != null && matchesValue(value, select)) {
					matchRow = r;
					if (oldMatch > -1)
						model.fireTableRowsUpdated(oldMatch, oldMatch);
					model.fireTableRowsUpdated(matchRow, matchRow);
					return true;
				}
			}
		}

		// On failure the current row is repainted so its highlight follows the changed query.
		if (matchRow > -1)
			model.fireTableRowsUpdated(matchRow, matchRow);
		return false;
	}

	protected boolean matchesValue(Object value, RowSelection select) {
		return TextSearch.matches(value.toString(), select);
	}

	protected boolean isCellSearchEnabled() {
		return false;
	}

	@Override
	public Object getValueAt(int row, int column) {
		RowSelection query;
		// Runs for each painted cell, so the query must be cleared to null for every other cell;
		// otherwise the renderer would carry it over.
		if (row == matchRow && isHighlightedColumn(column))
			query = searchHandler.getQuery();
		else
			query = null;
		setCellHighlight(row, column, query);
		return super.getValueAt(row, column);
	}

	private void setCellHighlight(int row, int column, RowSelection query) {
		final TableCellRenderer cellRenderer = getCellRenderer(row, column);
		// Only QuickSearchCellRenderer instances take the query; other renderers are left alone.
		if (cellRenderer instanceof QuickSearchCellRenderer)
			((QuickSearchCellRenderer)cellRenderer).setQuery(query);
	}

	private boolean isHighlightedColumn(int column) {
		for (int i : highlightColumns)
			if (i == column)
				return true;
		return false;
	}
	
	@Override
	public void sortChanged(SortEvent event) {
		super.sortChanged(event);
		// Sorting moves rows, so the search is refreshed.
		searchHandler.refreshSearch();
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		// Editors are hidden before the wheel scrolls the table.
		hideEditors();
		super.processMouseWheelEvent(e);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// install the sortable table header again after the UI update
		setTableHeader(new SortableTableHeader(getColumnModel()));
	}
}
