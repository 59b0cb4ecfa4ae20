package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.UrlImageIcon;
import com.welneria.framework.gui.hover.Hoverable;
import com.welneria.framework.gui.hover.TableHoverController;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

/**
 * Tree table with type-to-search over the columns from getSearchColumns, plus hover handling
 * delegated to a TableHoverController and mouse tracking for drag and expander clicks.
 */
public abstract class QuickSearchTreeTable extends TreeTable implements Hoverable, SearchStarter, SearchHost {
  private TableHoverController helper;

  public static Icon collapsedIcon;
  public static Icon expandedIcon;

  QuickSearchController searchController;

  static {
    // The custom expand and collapse icons are only loaded under GTK; elsewhere both stay null and
    // the constructor leaves the table's own icons alone.
    if (SwingUtils.isGtk()) {
      expandedIcon = loadIcon("/com/incors/plaf/alloy/icons/TreeExpanded.png");
      collapsedIcon = loadIcon("/com/incors/plaf/alloy/icons/TreeCollapsed.png");
    } else {
      expandedIcon = null;
      collapsedIcon = null;
    }
  }
  
  /**
   * Returns null instead of throwing when the resource can't be loaded, so a missing icon never
   * stops the class from initialising.
   */
  private static Icon loadIcon(String name) {
    try {
      return new UrlImageIcon(QuickSearchTreeTable.class.getResource(name), name);
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  private Row currentRow;

  private boolean caseSensitive;

  boolean searching = false;

  private boolean stopped = false;

  private String searchText;

  private QuickSearchThread searchThread;

  protected QuickSearchTreeTable() {
    this(true);
  }

  protected QuickSearchTreeTable(boolean installKeyListener) {
    searchController = new QuickSearchController(this);
    helper = new TableHoverController(this);
    if (installKeyListener) {
      addKeyListener(searchController.getKeyHandler());
    }
    // Sorting is off because nextRow and previousRow walk the model tree, and searching would not
    // follow a sorted display order.
    setSortable(false);
    if (SwingUtils.isGtk()) {
      setExpandedIcon(expandedIcon);
      setCollapsedIcon(collapsedIcon);
    }
  }

  public Row getCurrentRow() {
    return currentRow;
  }

  public void setCurrentRow(Row currentRow) {
    this.currentRow = currentRow;
  }

  @Override
  public void setDelay(int delay) {
    helper.setDelay(delay);
  }

  @Override
  public void setEnabled2(boolean enabled) {
    helper.setEnabled2(enabled);
  }

  @Override
  public boolean isEnabled2() {
    return helper.isEnabled2();
  }

  @Override
  public void setThreshold(int threshold) {
    helper.setThreshold(threshold);
  }

  @Override
  public int getThreshold() {
    return helper.getThreshold();
  }

  @Override
  public void dismiss() {
    helper.dismiss();
  }

  protected abstract SearchColumn[] getSearchColumns();

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  @Override
  public void startQuickSearch() {
    searchController.beginSearch(this);
  }

  @Override
  public void onSearchStart() {
    stopped = false;
    // The built SearchCellRenderer takes case sensitivity with its SearchContext (see selectMatch).
  }

  @Override
  public boolean search(String search, QuickSearchMode mode) {
    // The text is stored before the async branch so a search already running on the background
    // thread picks up the newest text.
    searchText = search;
    if (isAsync()) {
      // While a background search is running, further requests are dropped; only the stored text
      // changes, and true is returned so the caller doesn't flag a miss.
      if (!searching) {
        searching = true;
        searchController.startBlink();
        if (searchThread == null) {
          searchThread = new QuickSearchThread(this);
          searchThread.start();
          // Blocks until the thread is waiting on its monitor, so the notify in requestSearch
          // can't fire before the thread waits and get lost.
          searchThread.awaitReady();
        }
        searchThread.requestSearch(mode);
      }
      return true;
    } else {
      return searchFromSelection(mode);
    }
  }

  /**
   * Does nothing when the current row is null or not shown, because getRowIndex then gives a
   * negative index.
   */
  public void refreshCurrentRow() {
    int index = getRowIndex(currentRow);
    if (index >= 0) {
      ((TreeTableModel) getModel()).fireTableRowsUpdated(index, index);
      scrollRectToVisible(getCellRect(index, 0, true));
      getSelectionModel().setSelectionInterval(index, index);
    }
  }

  public void resetSearch() {
    searchController.refreshSearch();
  }

  /**
   * Whether searches run on a background thread.
   */
  protected boolean isAsync() {
    return false;
  }

  /**
   * Returns false when the model is not a TreeTableModel. The start falls back to the selection,
   * then to the root; NEXT and PREVIOUS step one row first so the current match isn't found again.
   */
  public boolean searchFromSelection(QuickSearchMode mode) {
    TableModel model = getModel();
    if (!(model instanceof TreeTableModel)) {
      return false;
    }
    RootExpandableRow root = (RootExpandableRow) ((TreeTableModel) model).getRoot();
    Row selected = getRowAt(getSelectedRow());

    if (currentRow == null && selected != null) {
      currentRow = selected;
    }
    Row start;
    if (currentRow == null) {
      /*
       * We don't have a row. Start at the the root
       */
      start = root;
    } else {
      start = currentRow;
    }
    if (mode == QuickSearchMode.QUICKSEARCH_NEXT) {
      start = nextRow(start);
    } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
      start = previousRow(start);
    }
    // Only NORMAL mode wraps to the root after a miss. NEXT and PREVIOUS report true at the end of
    // the list, so the search is not shown as failed.
    if (searchRows(start, mode)) {
      // found from currentRow to the end.
      return true;
    } else if (mode == QuickSearchMode.QUICKSEARCH_NORMAL && currentRow != null) {
      // wrap match
      if (searchRows(root, mode)) {
        // found from beginning to currentRow
        return true;
      }
    } else if (mode != QuickSearchMode.QUICKSEARCH_NORMAL) {
      // end of list
      return true;
    }
    // no match
    return false;
  }

  @Override
  public void onSearchEnd() {
    // Setting stopped makes any searchRows loop still running on the background thread exit at its
    // next row.
    stopped = true;
    refreshRenderers();
    // The current row is cleared after refreshRenderers, which still needs it to repaint the old
    // match row.
    currentRow = null;
  }

  /*
   * this fires the table updated event again so everything can be rendered
   */
  private void refreshRenderers() {
    clearRenderers();
    if (currentRow != null) {
      int index = getRowIndex(currentRow);
      TreeTableModel model = (TreeTableModel) getModel();
      model.fireTableRowsUpdated(index, index);
    }
  }

  /**
   * Loop over all columns that are potentially searched and clear out any existing search highlighting. It would be possible to keep track of
   * which row had search highlighting, but it's not worth the trouble.
   */
  private void clearRenderers() {
    SearchColumn[] cols = getSearchColumns();
    for (SearchColumn col : cols) {
      col.renderer.setSearchContext(null);
    }
  }

  /**
   * Walks the rows from the given start in the direction of the mode until a row with matching text is found, then selects it.
   */
  private boolean searchRows(Row start, QuickSearchMode forward) {
    /*
     * Always skip the root node. it can't be displayed anyway.
     */
    if (start instanceof RootExpandableRow) {
      start = nextRow(start);
    }
    while (start != null) {
      if (stopped) {
        break;
      }
      SearchColumn[] cols = getSearchColumns();
      for (SearchColumn col : cols) {
        String txt = getCellText(start, col);
        if (txt != null) {
          if (SearchMatcher.matchesBeforeDelimiters(txt, getSearchChars(), searchText, caseSensitive)) {
            // found a match. The row is our next currentRow
            currentRow = start;
            // Swing selection must happen on the event dispatch thread, so from the background
            // thread it is queued there.
            if (EventQueue.isDispatchThread()) {
              selectMatch(col.renderer);
            } else {
              /*
               * Not on the event dispatch thread, so the selection is done there.
               */
              EventQueue.invokeLater(new RowSelectTask(this, col.renderer));
            }
            return true;
          }
        }
      }
      if (forward == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
        start = previousRow(start);
      } else {
        start = nextRow(start);
      }
    }
    return false;
  }

  /**
   * The text is taken from the renderer output, so matching uses what is shown and not the raw
   * model value. The -1 row index means no table row is tied to the render.
   */
  protected String getCellText(Row row, SearchColumn col) {
    SearchCellRenderer rend = (SearchCellRenderer) col.renderer.getTableCellRendererComponent(this, row.getValueAt(col.column), false, false,
        -1, col.column);
    return rend.getText();
  }

  /**
   * Null means no delimiter characters; subclasses may return their own.
   */
  protected char[] getSearchChars() {
    return null;
  }

  void selectMatch(SearchCellRenderer renderer) {
    /*
     * Clear out the existing search highlighting
     */
    clearRenderers();
    TreeTableModel model = (TreeTableModel) getModel();
    /*
     * This renderer now has the highlighting
     */
    renderer.setSearchContext(new SearchContext(searchController.getSearchText(), caseSensitive, false));
    /*
     * make sure the row is visible. It may be a refresh on the same row as a blink operation so we don't necessarily force a selection.
     */
    int index = getRowIndex(currentRow);
    int sel = getSelectedRow();
    // When the match is already selected, firing an update repaints the highlight without changing
    // the selection.
    if (index == sel && index >= 0) {
      /*
       * refresh the row so the style ranges can be computed and displayed
       */
      model.fireTableRowsUpdated(index, index);
    } else {
      setSelectedRow(currentRow);
    }
  }

  /**
   * Reverse tree order: the deepest last descendant of the previous sibling, or else the parent.
   * Returns null at the top, so the root is never returned.
   */
  public static Row previousRow(Row row) {
    if (row == null) {
      return null;
    }
    Row retval = (Row) row.getPreviousSibling();
    if (retval == null) {
      retval = (Row) row.getParent();
      if (retval == null || retval instanceof RootExpandableRow) {
        return null;
      }
    } else {
      while (retval instanceof ExpandableRow && ((ExpandableRow) retval).hasChildren()) {
        retval = lastChildRow((ExpandableRow) retval);
      }
    }
    return retval;
  }

  /**
   * Tree order: the first child, then the next sibling, then the next sibling of the nearest
   * ancestor. Returns null once the root is reached.
   */
  public static Row nextRow(Row row) {
    if (row == null) {
      return null;
    }
    if (row instanceof ExpandableRow) {
      ExpandableRow exp = (ExpandableRow) row;
      if (exp.hasChildren()) {
        return (Row) exp.getChildAt(0);
      }
    }
    while (true) {

      Row next = (Row) row.getNextSibling();
      if (next != null) {
        return next;
      }
      row = (Row) row.getParent();
      if (row == null || row instanceof RootExpandableRow) {
        // no next sibling, no parent. End tree
        return null;
      }
      /*
       * Loop back around and try to get the parent's next sibling
       */
    }
  }

  /**
   * Returns null when the row has no children.
   */
  public static Row lastChildRow(ExpandableRow row) {
    if (!row.hasChildren()) {
      return null;
    }
    return (Row) row.getChildAt(row.getChildrenCount() - 1);
  }

  public static Row adjacentRow(Row row, Direction dir) {
    switch (dir) {
      case NEXT:
        return nextRow(row);
      case PREVIOUS:
        return previousRow(row);
      default:
        throw new AssertionError(dir);
    }

  }

  /**
   * The following code will determine if a drag and drop is taking place. It is quite the hack and uses several overridden methods.
   */
  private boolean dragging;

  private boolean shiftDown;

  private boolean controlDown;

  private boolean expanderPressed;

  @Override
  protected void processMouseMotionEvent(MouseEvent e) {
    shiftDown = e.isShiftDown();
    controlDown = e.isControlDown();
    // A drag stays flagged until the mouse is released, even across later plain moves.
    if (!dragging && e.getID() == MouseEvent.MOUSE_DRAGGED) {
      dragging = true;
    }
    // A drag that starts on the expander is not passed on, so it doesn't start a selection or drag
    // and drop.
    if (dragging && expanderPressed) {
      /*
       * The expander for the node has been initiated, so we don't want any other action
       */
      return;
    }
    super.processMouseMotionEvent(e);
  }

  @Override
  protected void processMouseEvent(MouseEvent e) {
    int id = e.getID();
    if (id == MouseEvent.MOUSE_PRESSED) {
      /*
       * determine if the user is pushing the expander trigger
       */
      expanderPressed = isExpanderAt(e.getPoint());
      shiftDown = e.isShiftDown();
      controlDown = e.isControlDown();
    } else if (id == MouseEvent.MOUSE_RELEASED) {
      controlDown = false;
      shiftDown = false;
      expanderPressed = false;
      dragging = false;
    }
    super.processMouseEvent(e);
  }

  /**
   * Whether the point lies on the expand/collapse icon of an unselected row that has children.
   */
  public boolean isExpanderAt(Point point) {
    int row = rowAtPoint(point);
    // Selected rows never count, so a press on a selected row's expander still reaches normal drag
    // handling.
    if (row == -1 || isRowSelected(row)) {
      return false;
    }
    Row dataRow = getRowAt(row);
    if (dataRow == null) {
      return false;
    }
    if (dataRow instanceof Expandable) {
      Expandable expandableRow = (Expandable) dataRow;
      if (expandableRow.hasChildren()) {
        Rectangle rect = getCellRect(row, getExpandableColumnViewIndex(), true);
        int xStart = rect.x;
        xStart += expandableRow.getLevel() * getIndent();
        // Centres the icon in a 16 pixel slot. For example, a 9 pixel icon with level 2 and indent
        // 10 gives x + 20 + 3 + 1 = x + 24 to x + 33.
        xStart += (16 - getCollapsedIcon().getIconWidth()) / 2;
        xStart++; // skip grid row
        if (!getShowsRootHandles()) {
          // Without root handles, the handle slot of 16 pixels is not drawn, so the icon moves
          // left by that width.
          xStart -= 16;
        }
        int xEnd = xStart + getCollapsedIcon().getIconWidth();
        // In right-to-left layout the range is mirrored across the table width; both ends are
        // exclusive.
        if (!getComponentOrientation().isLeftToRight()) {
          int mirroredStart = getWidth() - xEnd;
          int mirroredEnd = getWidth() - xStart;
          xStart = mirroredStart;
          xEnd = mirroredEnd;
        }
        return point.x > xStart && point.x < xEnd;
      }
    }
    return false;
  }

  public boolean isDragging() {
    return dragging;
  }

  public boolean isExpanderPressed() {
    return expanderPressed;
  }

  public boolean isShiftDown() {
    return shiftDown;
  }

  public boolean isControlDown() {
    return controlDown;
  }

  /**
   * Wraps the delegated key action in one that also moves into expanded children.
   */
  protected Action createDelegateAction(Action delegatedAction, KeyStroke keyStroke) {
    return new ExpandOrMoveAction(this, delegatedAction, keyStroke);
  }

}
