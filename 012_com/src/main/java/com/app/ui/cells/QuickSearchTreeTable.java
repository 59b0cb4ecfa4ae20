/*
 * Hosts a quick search in a tree table. A SearchController, attached as key listener, calls
 * activate, find and deactivate. find walks the rows depth-first, asks each renderer from
 * getRenderers for the text, and tests it with StringMatcher. The hit is kept in matchRow, passed
 * to that renderer with setMatch, and selected; deactivate clears the renderers and refreshes that
 * row. When isAsync returns true, searches run on one daemon SearchThread that reports through
 * controller.finish and selects on the event dispatch thread. Mouse motion during a drag that
 * began on an expand handle is withheld from TreeTable.
 */
package com.app.ui.cells;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

/**
 * A tree table that supports QuickSearch via the {@link QuickSearchRowRenderer}s
 * returned by {@link #getRenderers()} and a {@link SearchController}.
 */
public abstract class QuickSearchTreeTable extends TreeTable implements SearchHost, SearchStoppable {
    private SearchController controller;
    private Row matchRow;
    private boolean highlightAll;
    /**
     * Stays true while an async search is pending or running. During that time find only updates
     * query and starts no new request.
     */
    private boolean searching = false;
    /**
     * Set by deactivate so a running search loop exits at its next row; activate clears it.
     */
    private boolean stopped = false;
    /**
     * The latest query, read by searchFromRow, possibly on the search thread.
     */
    private String query;
    private SearchThread searchThread;
    private boolean dragging;
    private boolean overExpandHandle;

    public QuickSearchTreeTable() {
        controller = new SearchController(this);
        addKeyListener(controller.getKeyListener());
        setSortable(false);
    }

    /**
     * Every renderer is tried for each row, and the renderer whose text matched receives the
     * highlight.
     */
    protected abstract QuickSearchRowRenderer[] getRenderers();

    public boolean isHighlightAll() {
        return highlightAll;
    }

    public void setHighlightAll(boolean highlightAll) {
        this.highlightAll = highlightAll;
    }

    @Override
    public void endSearch() {
        controller.attach(this);
    }

    @Override
    public void activate() {
        stopped = false;
        QuickSearchRowRenderer[] renderers = getRenderers();
        for (QuickSearchRowRenderer renderer : renderers) {
            renderer.setHighlightAll(highlightAll);
        }
    }

    @Override
    public boolean find(String query, SearchMode direction) {
        this.query = query;
        // The async path returns true at once. The real result arrives later through
        // controller.finish.
        if (isAsync()) {
            if (!searching) {
                searching = true;
                controller.startBlinking();
                // The thread is created once. awaitStart blocks until run has entered its wait, so
                // the notify in requestSearch is not lost.
                if (searchThread == null) {
                    searchThread = new SearchThread();
                    searchThread.start();
                    searchThread.awaitStart();
                }

                searchThread.requestSearch(direction);
            }
            return true;
        }
        return searchRows(direction);
    }

    protected boolean isAsync() {
        return false;
    }

    /**
     * Starts from the previous match, else from the selected row, else from the root. NEXT and
     * PREVIOUS first step one row so the current match is not found again.
     */
    public boolean searchRows(SearchMode direction) {

        TableModel model = getModel();
        if (!(model instanceof TreeTableModel)) return false;

        TreeTableModel ttm = (TreeTableModel) model;

        RootExpandableRow root = (RootExpandableRow) ttm.getRoot();
        Row startRow;
        Row selected = getRowAt(getSelectedRow());
        if (matchRow == null && selected != null) {
            matchRow = selected;
        }
        if (matchRow == null) {
            startRow = root;
        } else {
            startRow = matchRow;
        }

        if (direction == SearchMode.QUICKSEARCH_NEXT) {
            startRow = getNextRow(startRow);
        } else if (direction == SearchMode.QUICKSEARCH_PREVIOUS) {
            startRow = getPreviousRow(startRow);
        }

        // A NORMAL search that fails from an earlier start wraps once to the root. NEXT and
        // PREVIOUS return true even without a hit, so stepping past the last match does not mark
        // the query as unmatched.
        return searchFromRow(startRow, direction)
                || (direction == SearchMode.QUICKSEARCH_NORMAL && matchRow != null && searchFromRow(root, direction))
                || direction != SearchMode.QUICKSEARCH_NORMAL;
    }

    @Override
    public void deactivate() {
        // Set first so an async search still running stops before it selects anything.
        this.stopped = true;
        QuickSearchRowRenderer[] renderers = getRenderers();
        for (QuickSearchRowRenderer renderer : renderers) {
            renderer.clearMatch();
        }
        if (this.matchRow != null) {
            // Refreshes the old match row so its highlight is repainted away.
            int row = getRowIndex(matchRow);
            ((TreeTableModel)getModel()).fireTableRowsUpdated(row, row);
        }
        matchRow = null;
    }

    private boolean searchFromRow(Row from, SearchMode dir) {
        QuickSearchRowRenderer[] renderers = getRenderers();
        // The root is not a displayed row, so the search begins with its first child.
        if (from instanceof RootExpandableRow) {
            from = getNextRow(from);
        }
        while (from != null) {
            if (stopped) break;
            for (QuickSearchRowRenderer renderer : renderers) {
                String text = getCellText(from, renderer);
                if (text != null) {
                    char[] ignored = getIgnoredChars();
                    if (StringMatcher.matchesBeforeDelimiter(text, ignored, query, highlightAll)) {
                        matchRow = from;
                        // Selection changes the table, so off the dispatch thread it is posted
                        // with invokeLater and the method returns true at once.
                        if (EventQueue.isDispatchThread()) {
                            selectMatch(renderer);
                        } else {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    selectMatch(renderer);
                                }
                            });
                        }
                        return true;
                    }
                }
            }
            if (dir == SearchMode.QUICKSEARCH_PREVIOUS) {
                from = getPreviousRow(from);
            } else {
                from = getNextRow(from);
            }
        }

        return false;
    }

    /**
     * Override to provide the "text" that we are searching. By default, the row
     * is rendered with the given renderer and the renderer's text is returned.
     *
     * @param row   The row to check for text.
     *
     * @param renderer The renderer used to produce the text.
     * @return The text of the table cell.
     */
    protected String getCellText(Row row, QuickSearchRowRenderer renderer) {
        // The Row itself is passed as the value, with row and column fixed at 0. The text is
        // therefore the renderer's formatting of the Row object.
        renderer.getTableCellRendererComponent(this, row, false, false, 0, 0);
        return renderer.getText();
    }

    /**
     * Override to suppress matches of query after specified characters.
     *
     * @return Characters whose first occurrence ends the searchable part of the text, or {@code null}.
     */
    protected char[] getIgnoredChars() {
        return null;
    }

    private void selectMatch(QuickSearchRowRenderer renderer) {
        TreeTableModel model = (TreeTableModel) getModel();

        renderer.setMatch(controller.getSearchText(), matchRow);
        int row = getRowIndex(matchRow);
        // When the match is already the selected row, fireTableRowsUpdated redraws it with the new
        // highlight; otherwise the row is selected.
        if (row == getSelectedRow()) {
            model.fireTableRowsUpdated(row, row);
        } else {
            setSelectedRow(matchRow);
        }
    }

    /**
     * Pre-order predecessor: the deepest last descendant of the previous sibling, else the parent,
     * and null once the parent is the root. Example with top rows A (children A1, A2) and B: B
     * gives A2, A1 gives A, A gives null.
     */
    public Row getPreviousRow(Row from) {
        Row previousSibling = (Row) from.getPreviousSibling();
        if (previousSibling == null) {
            previousSibling = (Row) from.getParent();
            if (previousSibling instanceof RootExpandableRow) {
                return null;
            }
        } else {
            while (previousSibling instanceof ExpandableRow
                    && ((ExpandableRow) previousSibling).getChildrenCount() > 0) {
                previousSibling = getLastChild((ExpandableRow) previousSibling);
            }
        }
        return previousSibling;
    }

    /**
     * Pre-order successor: the first child if there is one, else the next sibling of the nearest
     * ancestor that has one. Example: A2 gives B, and B gives null because the climb reaches the
     * root.
     */
    public Row getNextRow(Row from) {
        Row nextRow;
        if (from instanceof ExpandableRow && ((ExpandableRow) from).getChildrenCount() > 0) {
            nextRow = (Row) ((ExpandableRow) from).getChildAt(0);
        } else {
            while((nextRow = (Row) from.getNextSibling()) == null) {
                from = (Row) from.getParent();
                if (from instanceof RootExpandableRow) return null;
            }
        }
        return nextRow;
    }

    /**
     * Returns null for a childless row. The callers here only call it when the count is above
     * zero.
     */
    public Row getLastChild(ExpandableRow from) {
        int childCount = from.getChildrenCount();
        if (childCount == 0) return null;
        return (Row) from.getChildAt(childCount - 1);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (!dragging && e.getID() == MouseEvent.MOUSE_DRAGGED) {
            dragging = true;
        }
        // Once a drag starts from a press on an expand handle, motion events are swallowed until
        // release.
        if (dragging && overExpandHandle) return;
        super.processMouseMotionEvent(e);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        int id = e.getID();
        if (id == MouseEvent.MOUSE_PRESSED) {
            // The handle hit is decided at press time, and release resets both flags.
            overExpandHandle = isOnExpandHandle(e.getPoint());
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            overExpandHandle = false;
            dragging = false;
        }
        super.processMouseEvent(e);
    }

    private boolean isOnExpandHandle(Point p) {
        int row = rowAtPoint(p);
        // Selected rows never count as being on a handle.
        if (row == -1 || isRowSelected(row)) return false;
        Row rowObj = getRowAt(row);
        if (rowObj == null || !(rowObj instanceof Expandable) || !((Expandable) rowObj).hasChildren()) return false;
        Expandable expandable = (Expandable) rowObj;
        int offset = getCellRect(row, getExpandableColumnViewIndex(), true).x;
        offset += expandable.getLevel() * getIndent();
        // Centres the icon in a 16-pixel slot. Example: cell x 0, level 2, indent 10, icon width 9
        // gives 20 + 3 + 1 = 24, so the handle spans 24 to 33 with both ends excluded.
        offset += (16 - getCollapsedIcon().getIconWidth()) / 2 + 1;
        if (!getShowsRootHandles()) offset -= 16;
        int start = offset;
        int end = offset + getCollapsedIcon().getIconWidth();
        if (!getComponentOrientation().isLeftToRight()) {
            // mirror the handle bounds for right-to-left layouts
            start = getWidth() - end;
            end = getWidth() - offset;
        }
        return (p.x > start && p.x < end);
    }

    /**
     * A single daemon worker that sleeps until requestSearch notifies it, then runs searchRows
     * with the stored direction.
     */
    private class SearchThread extends Thread {
        private SearchMode direction;
        private boolean started = false;

        public SearchThread() {
            setDaemon(true);
            setName("Quicksearch daemon thread for tree table");
        }

        public synchronized void requestSearch(SearchMode direction) {
            this.direction = direction;
            notify();
        }

        public synchronized void awaitStart() {
            if (started) return;
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        public void run() {
            while (true) {
                synchronized (this) {
                    if (!started) {
                        started = true;
                        notify();
                    }
                    try {
                        // Every search needs a fresh notify. Requests made while a search runs are
                        // not queued, since find skips requestSearch while searching is true.
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread for good.
                        break;
                    }
                }
                searching = true;
                try {
                    boolean result = searchRows(direction);
                    // finish sets the popup's match state and stops the blinking begun in find.
                    controller.finish(result);
                } catch (Exception e) {
                    // Exceptions are caught so the worker keeps serving later requests.
                    e.printStackTrace();
                } finally {
                    searching = false;
                }
            }
        }
    }
}
