/*
 * Abstract JIDE tree table with incremental text search over its rows. A search walks rows
 * depth-first, expanded or not, and reads each subclass-chosen column through that column's
 * HighlightCellRenderer, so matching uses rendered text. The first match becomes currentRow and is
 * selected and highlighted. A QuickSearchController drives the search through handleSearch,
 * stopSearch and resumeSearch, and search settings go to a SearchSupport. Searches run on the
 * caller's thread unless isAsync is overridden; then a daemon thread runs them and posts selection
 * changes to the event thread.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.IconLoader2;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.search.SearchableComponent;
import com.welneria.framework.gui.search.SearchSupport;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.grid.TreeTableUtils;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

public abstract class QuickSearchTreeTable extends TreeTable implements SearchableComponent, QuickSearchHandler, SearchDelegate {
	public static Icon EXPANDED_ICON;
	public static Icon COLLAPSED_ICON;
	/**
	 * Prints the failure and returns null, so a missing resource leaves the icon unset instead of
	 * failing class initialisation.
	 */
	private static final Icon loadIcon(String name) {
		try {
			return IconLoader2.loadIcon(name, QuickSearchTreeTable.class::getResource);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	static {
		// Under the GTK look and feel only, custom expand and collapse icons are loaded and later
		// applied by the constructor.
		if (SwingLafUtils.isGtkLaf()) {
			EXPANDED_ICON = loadIcon("/com/incors/plaf/alloy/icons/TreeExpanded.png");
			COLLAPSED_ICON = loadIcon("/com/incors/plaf/alloy/icons/TreeCollapsed.png");
		} else {
			EXPANDED_ICON = null;
			COLLAPSED_ICON = null;
		}
	}
	
	public enum Direction {
		NEXT, PREVIOUS;
	}
	
	private QuickSearchController searchHandler;
	private Row currentRow;
	
	/**
	 * searching stays true while an asynchronous search is queued or running. stopped makes
	 * searchRows quit at its next row. The search thread also writes searching.
	 */
	private boolean searching = false;
	private boolean stopped = false;
	
	private SearchCriteria searchCriteria;
	private SearchThread searchThread;
	
	private SearchSupport filterSupport;
	
	protected QuickSearchTreeTable() {
		this(true);
	}
	
	/**
	 * With bindFindKey false the controller's key listener is not added, so typing in the table
	 * does not drive quick search.
	 */
	protected QuickSearchTreeTable(boolean bindFindKey) {
		searchHandler = new QuickSearchController(this);
		filterSupport = new SearchSupport(this);
		if (bindFindKey) {
			addKeyListener(searchHandler.getKeyHandler());
		}
		setSortable(false);
		setEnableIgnored(true);
		if (SwingLafUtils.isGtkLaf()) {
			setExpandedIcon(EXPANDED_ICON);
			setCollapsedIcon(COLLAPSED_ICON);
		}
		TableSupport.bindNavigationKeys(this);
	}
	
	public Row getCurrentRow() {
		return currentRow;
	}
	
	/**
	 * Every search column's renderer gets the controller's search state and this row, so only this
	 * row is highlighted.
	 */
	public void setCurrentRow(Row currentRow) {
		this.currentRow = currentRow;
		SearchColumn[] columns = getSearchColumns();
		for (SearchColumn column : columns) {
			column.renderer.setSearchContext(searchHandler.getSearchState(), currentRow);
		}
	}
	
	@Override
	public void setMatchMode(int matchMode) {
		filterSupport.setMatchMode(matchMode);
	}
	
	@Override
	public void setWrapAround(boolean wrapAround) {
		filterSupport.setWrapAround(wrapAround);
	}
	
	@Override
	public boolean isQuickSearchActive() {
		return filterSupport.isQuickSearchActive();
	}
	
	@Override
	public void setMinLength(int minLength) {
		filterSupport.setMinLength(minLength);
	}

	@Override
	public int getSearchCount() {
		return filterSupport.getSearchCount();
	}
	
	@Override
	public void resetSearch() {
		filterSupport.resetSearch();
	}

	@Override
	public void closeSearch() {
		filterSupport.closeSearch();
	}
	
	protected abstract SearchColumn[] getSearchColumns();
	
	@Override
	public void startSearch() {
		searchHandler.showPopup(this);
	}
	
	@Override
	public void resumeSearch() {
		stopped = false;
	}
	
	@Override
	public boolean handleSearch(SearchCriteria criteria, QuickSearchMode mode) {
		searchCriteria = criteria;
		if (!isAsync()) {
			return performSearch(mode);
		}
		if (!searching) {
			searching = true;
			searchHandler.startBlink();
			// The thread is created once and reused; awaitReady blocks until it is waiting, so the
			// first requestSearch notify is not missed.
			if (searchThread == null) {
				searchThread = new SearchThread();
				searchThread.start();
				searchThread.awaitReady();
			}
			searchThread.requestSearch(mode);
		}
		return true;
	}
	
	public void refreshCurrentRow() {
		int row = getRowIndex(currentRow);
		if (row >= 0) {
			((TreeTableModel)getModel()).fireTableRowsUpdated(row, row);
			scrollRectToVisible(getCellRect(row, 0, true));
			getSelectionModel().setSelectionInterval(row, row);
		}
	}

	public void refreshSearch() {
		searchHandler.refreshSearch();
	}
	
	protected boolean isAsync() {
		return false;
	}
	
	/**
	 * Starts at currentRow, else the selected row, else the root. NEXT and PREVIOUS step one row
	 * first, skipping the current match. NORMAL tests the current row itself, and if it finds
	 * nothing it restarts once from the root. With rows A, B, C and current B, NORMAL tries B and
	 * C, then A, B and C.
	 */
	public boolean performSearch(QuickSearchMode mode) {
		TableModel model = getModel();
		if (!(model instanceof TreeTableModel)) return false;
		
		RootExpandableRow root = (RootExpandableRow) ((TreeTableModel) model).getRoot();
		Row currentSelection = getRowAt(getSelectedRow());
		Row row;
		boolean found = false;
		
		if (currentRow == null && currentSelection != null) {
			currentRow = currentSelection;
		}
		if (currentRow == null) {
			row = root;
		} else {
			row = currentRow;
		}
		if (mode == QuickSearchMode.QUICKSEARCH_NEXT) {
			row = getNextRow(row);
		} else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
			row = getPreviousRow(row);
		}
		found = searchRows(row, mode);
		if (!found && mode == QuickSearchMode.QUICKSEARCH_NORMAL && currentRow != null) {
			found = searchRows(root, mode);
		}
		// Step searches always report success; only a failed NORMAL search clears the highlights,
		// and that is done on the event thread.
		if (mode != QuickSearchMode.QUICKSEARCH_NORMAL) {
			found = true;
		}
		
		if (!found) {
			if (!EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(this::fireCurrentRowUpdated);
			} else {
				fireCurrentRowUpdated();
			}
		}
		return found;
	}
	
	@Override
	public void stopSearch() {
		stopped = true;
		fireCurrentRowUpdated();
		currentRow = null;
	}

	private void fireCurrentRowUpdated() {
		clearRenderers();
		if (currentRow != null) {
			int row = getRowIndex(currentRow);
			((TreeTableModel)getModel()).fireTableRowsUpdated(row, row);
		}
	}
	
	private void clearRenderers() {
		SearchColumn[] columns = getSearchColumns();
		for (SearchColumn column : columns) {
			column.renderer.clearContext();
		}
	}
	
	/**
	 * The root row is never tested. Columns are tried in array order and the first matching cell
	 * ends the walk. PREVIOUS walks backward and every other mode walks forward, until a step
	 * returns null.
	 */
	private boolean searchRows(Row start, QuickSearchMode direction) {
		boolean found = false;
		
		if (start instanceof RootExpandableRow) {
			start = getNextRow(start);
		}
		while (start != null) {
			if (stopped) {
				break;
			}
			SearchColumn[] columns = getSearchColumns();
			for (final SearchColumn col : columns) {
				String val = getRowText(start, col);
				if (val != null) {
					if (SearchMatcher.matches(val, getSearchText(), searchCriteria)) {
						currentRow = start;
						found = true;
						// Off the event thread the selection change is posted with invokeLater,
						// with the renderer held in a final local.
						if (!EventQueue.isDispatchThread()) {
							final HighlightCellRenderer r = col.renderer;
							EventQueue.invokeLater(() -> {
								selectMatchedRow(r);
							});
						} else {
							selectMatchedRow(col.renderer);
						}
						return found;
					}
				}
			}
			if (direction == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
				start = getPreviousRow(start);
			} else {
				start = getNextRow(start);
			}
		}
		return found;
	}
	
	/**
	 * Renders the cell unselected and unfocused with row index -1, then matches against the label
	 * text, so renderer formatting decides what can be found.
	 */
	protected String getRowText(Row row, SearchColumn col) {
		return ((JLabel) col.renderer.getTableCellRendererComponent(
				this, row.getValueAt(col.column), false, false, -1, col.column)).getText();
	}
	
	protected char[] getSearchText() {
		return null;
	}
	
	/**
	 * Only the matched column's renderer gets the search context. An already selected match is
	 * repainted in place; any other match is selected.
	 */
	private void selectMatchedRow(HighlightCellRenderer renderer) {
		clearRenderers();
		TreeTableModel mdl = (TreeTableModel) getModel();
		renderer.setSearchContext(searchHandler.getSearchState(), currentRow);
		int index = getRowIndex(currentRow);
		int selection = getSelectedRow();
		if (index == selection && selection >= 0) {
			mdl.fireTableRowsUpdated(index, index);
		} else {
			setSelectedRow(currentRow);
		}
	}
	
	/**
	 * Previous row in depth-first order, ignoring expansion: a previous sibling is swapped for its
	 * deepest last descendant, otherwise the parent is used unless it is the root. For root with
	 * A(A1, A2) and B: B gives A2, A1 gives A, A gives null.
	 */
	public static Row getPreviousRow(Row row) {
		if (row == null) return null;
		Row prev = (Row) row.getPreviousSibling();
		if (prev == null) {
			prev = (Row) row.getParent();
			if (prev == null || (prev instanceof RootExpandableRow)) {
				return null;
			}
		} else {
			while (prev instanceof ExpandableRow && ((ExpandableRow)prev).hasChildren()) {
				prev = getLastChild((ExpandableRow) prev);
			}
		}
		return prev;
	}
	
	/**
	 * Next row in depth-first order: the first child if there is one, else the nearest next
	 * sibling found by climbing parents. For the same tree, A2 gives B, and B gives null because
	 * the climb reaches the root.
	 */
	public static Row getNextRow(Row row) {
		if (row == null) return null;
		Row next;
		if (row instanceof ExpandableRow && ((ExpandableRow)row).hasChildren()) {
			next = (Row) ((ExpandableRow)row).getChildAt(0);
		} else {
			while ((next = (Row) row.getNextSibling()) == null) {
				row = (Row) row.getParent();
				if (row == null || (row instanceof RootExpandableRow)) {
					return null;
				}
			}
		}
		return next;
	}
	
	public static Row getLastChild(ExpandableRow row) {
		if (!row.hasChildren()) {
			return null;
		}
		return (Row) row.getChildAt(row.getChildrenCount() - 1);
	}
	
	public static Row getAdjacentRow(Row row, Direction direction) {
		switch (direction) {
		case NEXT:
			return getNextRow(row);
		case PREVIOUS:
			return getPreviousRow(row);
		}
		throw new AssertionError(direction);
	}
	
	/**
	 * Mouse state recorded by the two event hooks below and read through the getters further down;
	 * ID 506 motion starts drag tracking, ID 501 records a press on a handle, and ID 502 clears
	 * all four flags.
	 */
	private boolean dragging;
	private boolean shiftDown;
	private boolean controlDown;
	private boolean onExpandHandle;
	
	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		shiftDown = e.isShiftDown();
		controlDown = e.isControlDown();
		if (!dragging && e.getID() == 506) {
			dragging = true;
		}
		// while dragging from the expand handle, swallow motion so no selection drag starts
		if (dragging && onExpandHandle) {
			return;
		}
		super.processMouseMotionEvent(e);
	}
	
	@Override
	protected void processMouseEvent(MouseEvent e) {
		int id = e.getID();
		if (id == 501) {
			onExpandHandle = isOnExpandHandle(e.getPoint());
			shiftDown = e.isShiftDown();
			controlDown = e.isControlDown();
		} else if (id == 502) {
			shiftDown = controlDown = onExpandHandle = dragging = false;
		}
		super.processMouseEvent(e);
	}
	
	/**
	 * Selected rows and rows without children never count. With cell x 0, level 2, indent 16 and a
	 * 9-pixel icon, handle is 0 + 32 + 3 + 1 = 36, so x must lie strictly between 36 and 45.
	 * Without root handles that range is 20 to 29. Right-to-left in a 300-pixel table it is
	 * mirrored to 255 to 264.
	 */
	public boolean isOnExpandHandle(Point p) {
		int rowIndex = rowAtPoint(p);
		if (rowIndex == -1 || isRowSelected(rowIndex)) {
			return false;
		}
		Row row = getRowAt(rowIndex);
		if (row == null || !(row instanceof Expandable) || !((Expandable)row).hasChildren()) {
			return false;
		}
		Expandable exp = (Expandable) row;
		int iconExtent = QuickSearchTreeTable.this.getIndent();
		Rectangle rowRect = getCellRect(rowIndex, getExpandableColumnViewIndex(), true);
		
		int handle = rowRect.x + exp.getLevel() * iconExtent + (16 - getCollapsedIcon().getIconWidth()) / 2 + 1;
		if (!getShowsRootHandles()) {
			handle -= 16;
		}
		int min = handle;
		int max = min + getCollapsedIcon().getIconWidth();
		if (!getComponentOrientation().isLeftToRight()) {
			min = getWidth() - min;
			max = getWidth() - max;
			int temp = min;
			min = max;
			max = temp;
		}

		if (p.x > min && p.x < max) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public boolean isDragging() {
		return dragging;
	}
	
	public boolean isPressedOnHandle() {
		return onExpandHandle;
	}
	
	public boolean isShiftDown() {
		return shiftDown;
	}
	
	public boolean isControlDown() {
		return controlDown;
	}
	
	/**
	 * Right and numeric plus first try expandSelectedRow. If that returns false, selectChildRow
	 * moves to the row below an expanded lead row. Any other key, an editing table or a
	 * non-expandable table uses the wrapped action.
	 */
	protected Action createDelegateAction(Action action, KeyStroke keyStroke) {
		return new TreeTableAction(action, keyStroke) {
			@Override
			public void actionPerformed(ActionEvent e) {
				TreeTable table = (TreeTable)e.getSource();
				if (!table.isEditing() && table.isExpandable()) {
					switch (_keyStroke.getKeyCode()) {
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_ADD:
						if (expandSelectedRow(table, true, true)) {
							return;
						}
						if (selectChildRow(table)) {
							return;
						}
					}
				}
				super.actionPerformed(e);
			}
			
			// A lead cell inside a span widens the column range to the whole span: a span at
			// column 0 with width 3 covers 0 to 2, which qualifies when the expandable column is
			// 1.
			private boolean selectChildRow(TreeTable table) {
				int row = table.getSelectionModel().getLeadSelectionIndex();
				int originalColumn = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
				int column = originalColumn;
				CellSpan cellSpan = table.getCellSpanAt(row, column);
				int startColumn = column;
				if (cellSpan != null) {
					startColumn = cellSpan.getColumn();
					column = startColumn + cellSpan.getColumnSpan() - 1;
				}
				
				int expandableViewIndex = table.getExpandableColumnViewIndex();
				if (row != -1 && startColumn <= expandableViewIndex && column >= expandableViewIndex && isExpandedRow(table, row)) {
					Row nextRow = table.getRowAt(row + 1);
					if (nextRow != null) {
						table.setSelectedRow(nextRow);
						return true;
					}
				}
				return false;
			}

			private boolean isExpandedRow(TreeTable table, int rowAtPoint) {
				Row row = TreeTableUtils.getRow(table.getModel(), rowAtPoint);
				if (row != null && (row instanceof Expandable)) {
					Expandable exp = (Expandable)row;
					return exp.hasChildren() && exp.isExpanded();
				}
				return false;
			}
		};
	}


	/**
	 * Daemon worker that runs one search per wake-up. Only the latest requested mode is kept, and
	 * an interrupt while waiting ends the thread.
	 */
	private class SearchThread extends Thread {
		private QuickSearchMode pendingSearch;
		
		private boolean ready = false;
		
		public SearchThread() {
			setDaemon(true);
			setName("Quicksearch daemon thread for tree table");
		}
		
		public synchronized void requestSearch(QuickSearchMode searchType) {
			this.pendingSearch = searchType;
			notify();
		}
		
		public synchronized void awaitReady() {
			if (!ready) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		
		@Override
		public void run() {
			for (;;) {
				// The first pass signals readiness to awaitReady; every pass then waits for a
				// notify from requestSearch.
				synchronized (this) {
					if (!ready) {
						ready = true;
						notify();
					}
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}
				searching = true;
				try {
					boolean found = performSearch(pendingSearch);
					searchHandler.finishSearch(found);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					searching = false;
				}
			}
		}
	}
	
	/**
	 * Pairs a highlight renderer with the model column index passed to Row.getValueAt.
	 */
	public static class SearchColumn {
		private HighlightCellRenderer renderer;
		private int column;
		
		public SearchColumn(HighlightCellRenderer renderer, int column) {
			this.renderer = renderer;
			this.column = column;
		}
		
		public HighlightCellRenderer getRenderer() {
			return renderer;
		}
		
		public int getColumn() {
			return column;
		}
	}
}
