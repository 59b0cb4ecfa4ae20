package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.expansion.Expandable2;
import com.welneria.framework.gui.expansion.TableHover;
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
import java.awt.event.MouseWheelEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

/**
 * Adds "Quick Search" capability to the underlying {@link TreeTable}.  The search runs either
 * synchronously on the calling thread or, when {@link #isAsyncSearch()} is enabled, on a
 * background daemon thread.
 */
public abstract class QuickSearchTreeTable extends TreeTable implements Expandable2, QuickSearchListener, Lifecycle {

    public static enum SearchDirection {
        NEXT,
        PREVIOUS;
    }

    private SearchController controller;

    private SearchThread searchThread;
    private boolean searching = false;
    private boolean aborted = false;
    private SearchContext searchContext;
    private Row currentRow;
    private TableHover navigator;

    /** True when the mouse is being dragged in the window. */
    private boolean dragging;
    /** True when the shift key was pressed during the last mouse event */
    private boolean shiftDown;
    /** True when the ctrl key was pressed during the last mouse event */
    private boolean ctrlDown;
    /** True when a mouse press event occurs over the expander icon. */
    private boolean pressedOnExpander;

    /**
     * Installs the controller's key listener, so typing into the table starts a quick search.
     */
    protected QuickSearchTreeTable() {
        this(true);
    }

    protected QuickSearchTreeTable(boolean installKeyListener) {
        controller = new SearchController(this);
        navigator = new TableHover(this);
        if (installKeyListener)
            addKeyListener(controller.getKeyListener());
        // Sorting is turned off, so the order of the tree rows is the order the search walks.
        setSortable(false);
        setEnableIgnored(true);
        setShowTreeLines(false);

        TableUtils.installHomeEndKeys(this);
        // In delegate mode only whole rows are selected, and focus transfer is installed for the
        // table.
        if (isDelegateEnabled()) {
            setColumnSelectionAllowed(false);
            TableUtils.installFocusTransfer(this);
        }

    }

    /**
     * Gets the row with the matched text.
     * @return a {@link Row}, or {@code null} if the search produced no results.
     */
    public Row getCurrentRow() {
        return currentRow;
    }

    /**
     * Every search column's renderer gets the same context and row, so a repaint highlights this
     * row in each searched column.
     */
    public void setCurrentRow(Row row) {
        this.currentRow = row;
        SearchColumn[] cols = getSearchColumns();
        for (SearchColumn c : cols) {
            c.getRenderer().setSearch(controller.getContext(), this.currentRow);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setExpansionLevel(int depth) {
        navigator.setExpansionLevel(depth);
    }

    /** {@inheritDoc} */
    @Override
    public void setExpansionEnabled(boolean flag) {
        navigator.setExpansionEnabled(flag);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isExpansionActive() {
        return navigator.isExpansionActive();
    }

    /** {@inheritDoc} */
    @Override
    public void setExpansionHeight(int height) {
        navigator.setExpansionHeight(height);
    }

    /** {@inheritDoc} */
    @Override
    public int getExpansionLevel() {
        return navigator.getExpansionLevel();
    }

    /** {@inheritDoc} */
    @Override
    public void hideExpansion() {
        navigator.hideExpansion();
    }

    /** {@inheritDoc} */
    @Override
    public void restoreExpansion() {
        navigator.restoreExpansion();
    }

    /**
     * Return the list of columns that should be considered when finding matches in
     * the {@link TreeTable}.
     * @return an array of {@link SearchColumn} instances.
     */
    protected abstract SearchColumn[] getSearchColumns();

    @Override
    public void startSearch() {
        controller.attach(this);
    }

    @Override
    public void resetAbort() {
        aborted = false;
    }

    @Override
    public boolean search(SearchContext context, SearchMode mode) {
        searchContext = context;

        if (isAsyncSearch()) {
            //If not already searching ...
            if (!searching) {
                searching = true;
                controller.begin();

                //Start the search thread if necessary and wake it up to perform the search.
                if (searchThread == null) {
                    searchThread = new SearchThread();
                    searchThread.start();

                    // Blocks until the thread is waiting on its monitor; without this the first
                    // setMode notify could fire before anyone waits and the search would never
                    // run.
                    searchThread.awaitStart();
                }

                searchThread.setMode(mode);
            }

            return true; //Feign "hey, we have a match"
        }
        else { //Perform a synchronous search
            return doSearch(mode);
        }
    }

    /**
     * Does nothing when the current row is null or no longer visible, because getRowIndex then
     * gives a negative index.
     */
    public void refreshCurrentRow() {
        int rn = getRowIndex(currentRow);
        if (rn >= 0) {
            ((TreeTableModel) getModel()).fireTableRowsUpdated(rn, rn);
            Rectangle rct = getCellRect(rn, 0, true);
            scrollRectToVisible(rct);

            //Make the row current
            ListSelectionModel lsm = getSelectionModel();
            lsm.setSelectionInterval(rn, rn);
        }
    }

    /**
     * Ends the search.
     */
    public void stopSearch() {
        controller.reset();
    }

    /**
     * Test whether a search is asynchronous.
     * @return <code>true</code> if so.
     */
    protected boolean isAsyncSearch() {
        return false;
    }

    /**
     * Execute the search.
     * @param mode the search mode.
     * @return <code>true</code> if a match for the search term was found.
     */
    public boolean doSearch(SearchMode mode) {
        // The search is run directly by the sync path, and by the daemon thread in async mode, so
        // it may run off the event thread.
        boolean result = false;
        TableModel tmodel = getModel();
        if (!(tmodel instanceof TreeTableModel))
            return false;

        TreeTableModel model = (TreeTableModel) tmodel;
        RootExpandableRow rootRow = (RootExpandableRow) model.getRoot();
        // With nothing current yet, the search continues from the user's selection rather than
        // from the top.
        Row selectedRow = getRowAt(getSelectedRow());
        if (currentRow == null && selectedRow != null) {
            currentRow = selectedRow;
        }

        //Start search from the current row--if it is not set, start from the root
        Row row = (currentRow != null ? currentRow : rootRow);
        // NEXT and PREVIOUS step off the current row first, so the row that already matched is not
        // found again.
        if (mode == SearchMode.QUICKSEARCH_NEXT) {
            row = getNextRow(row);
        }
        else if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
            row = getPreviousRow(row);
        }

        //Perform the search
        boolean rval = searchFrom(row, mode);
        // A NORMAL search that finds nothing below the current row wraps once and searches again
        // from the root.
        rval = rval || (mode == SearchMode.QUICKSEARCH_NORMAL && currentRow != null && searchFrom(rootRow, mode));
        // NEXT and PREVIOUS always report success, so a failed step keeps the previous highlight
        // instead of clearing it.
        rval = rval || (mode != SearchMode.QUICKSEARCH_NORMAL);
        result = rval;

        //If no results were found, need to turn renderers off.
        if (!rval) {
            // Renderer and table updates must run on the event dispatch thread, so the call is
            // posted from the search thread.
            if (!EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(this::updateRowDisplay);
            }
            else {
                updateRowDisplay();
            }
        }

        return result;
    }

    /**
     * Aborts the search.
     */
    @Override
    public void cancelSearch() {
        aborted = true;
        updateRowDisplay();

        currentRow = null;
    }

    private void updateRowDisplay() {
        clearSearchHighlights();

        if (currentRow != null) {
            //Fire table row updated to "clear" any search effects
            int rn = getRowIndex(currentRow);
            ((TreeTableModel) getModel()).fireTableRowsUpdated(rn, rn);
        }
    }

    private void clearSearchHighlights() {
        for (SearchColumn col : getSearchColumns()) {
            col.getRenderer().clearSearch();
        }
    }

    /**
     * Implements the search algorithm.
     * @param startRow start iterating from
     * @param mode the search mode
     * @return {@code true} given if the search text is found
     */
    private boolean searchFrom(Row startRow, SearchMode mode) {
        boolean result = false;
        Row row = startRow;
        // The root row is never shown, so the walk starts at its first child.
        if (row instanceof RootExpandableRow) {
            row = getNextRow(row);
        }

        while (row != null && !aborted) {
            //Check each attribute for the row
            for (SearchColumn col : getSearchColumns()) {

                //Test the text of each column for a search match
                String text = getCellText(row, col);
                if (text != null && TextMatcher.matches(text, getSearchChars(), searchContext)) {
                    result = true;

                    //Select the row
                    currentRow = row;

                    //Highlight with the renderer of the matching column
                    final SearchCellRenderer2 renderer = col.getRenderer();
                    // The renderer is captured here because currentRow may change again before a
                    // posted runnable runs.
                    Runnable runner = () -> showMatch(renderer);

                    if (EventQueue.isDispatchThread()) {
                        runner.run();
                    }
                    else {
                        EventQueue.invokeLater(runner);
                    }

                    break;
                }
            }

            if (result)
                break;

            if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
                row = getPreviousRow(row);
            }
            else {
                row = getNextRow(row);
            }
        }

        return result;
    }

    /**
     * Gets the text of a {@link SearchColumn} for searching.
     * @param row the row.
     * @param column the column.
     * @return the text, or <code>null</code> if no text is present.
     */
    protected String getCellText(Row row, SearchColumn column) {
        // Uses the text the renderer shows, so the search matches what the user sees, not the raw
        // value. A renderer that returns something other than a JLabel makes this cast fail.
        JLabel label = (JLabel) column.getRenderer().getTableCellRendererComponent(this, row.getValueAt(column.getColumn()), false, false, -1, column.getColumn());
        return label.getText();
    }

    protected char[] getSearchChars() {
        return null;
    }

    /**
     * Updates the display for the searched-for text.
     * @param renderer the renderer of the matching column.
     */
    private void showMatch(SearchCellRenderer2 renderer) {
        //Setup for highlighting
        clearSearchHighlights();
        TreeTableModel model = (TreeTableModel) getModel();

        renderer.setSearch(controller.getContext(), currentRow);

        int rn = getRowIndex(currentRow);
        int selectedRow = getSelectedRow();
        if (rn == selectedRow && selectedRow >= 0)
            model.fireTableRowsUpdated(rn, rn);
        else
            setSelectedRow(currentRow);
    }

    /**
     * Gets the "previous" adjacent row.  This may be any row type.
     * @param row the row for which we wish to find the previous.
     * @return the adjacent row, <code>null</code> if none is found.
     */
    public static Row getPreviousRow(Row row) {
        if (row == null)
            return null;

        Row prevRow;

        //Top level sibling.  We can never return the "root" row!
        prevRow = (Row) row.getPreviousSibling();
        if (prevRow == null) {
            prevRow = (Row) row.getParent();
            if (prevRow == null || prevRow instanceof RootExpandableRow)
                return null;
        }
        else {
            //Descend to the deepest last child of expandable rows.
            while (prevRow instanceof ExpandableRow && ((ExpandableRow) prevRow).hasChildren()) {
                //Get the last child
                prevRow = getLastChild((ExpandableRow) prevRow);
            }
        }
        return prevRow;
    }

    /**
     * Gets the last child of the indicated expandable row.
     * @param row the parent.
     * @return the last child, or null if there are no children in {@code row}
     */
    public static Row getLastChild(ExpandableRow row) {
        if (!row.hasChildren()) {
            return null;
        }
        return (Row) row.getChildAt(row.getChildrenCount() - 1);
    }

    /**
     * Gets the "next" adjacent row.  This may be any row type.
     * @param row the row for which we wish to find the next.
     * @return the adjacent row, <code>null</code> if none is found.
     */
    public static Row getNextRow(Row row) {
        if (row == null)
            return null;

        //First test for a child
        Row nextRow = null;
        if (row instanceof ExpandableRow && ((ExpandableRow) row).hasChildren()) {
            nextRow = (Row) ((ExpandableRow) row).getChildAt(0);
        }
        else {
            //No children, so walk up and attempt to locate a sibling
            while ((nextRow = (Row) row.getNextSibling()) == null) {
                //Stop at null
                row = (Row) row.getParent();
                if (row == null || row instanceof RootExpandableRow)
                    return null;
            }
        }
        return nextRow;
    }

    public static Row getAdjacentRow(Row row, SearchDirection direction) {

        switch (direction) {
        case NEXT:
            return getNextRow(row);

        case PREVIOUS:
            return getPreviousRow(row);
        default:
            throw new AssertionError(direction);
        }
    }

    /**
     * Respond to mouse motion events.
     * @param event the mouse event that triggered this.
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        shiftDown = event.isShiftDown();
        ctrlDown = event.isControlDown();
        if (!dragging && event.getID() == MouseEvent.MOUSE_DRAGGED) {
            dragging = true;
        }

        //The press originated on the expand handle, so ignore the drag.
        if (dragging && pressedOnExpander) {
            //Eat the event
            return;
        }

        super.processMouseMotionEvent(event);
    }

    /**
     * Respond to mouse events.
     * @param event the mouse event that triggered this.
     */
    @Override
    protected void processMouseEvent(MouseEvent event) {
        // The state is captured on press and cleared on release, so the getters reflect the
        // gesture that is under way.
        int opt = event.getID();
        if (opt == MouseEvent.MOUSE_PRESSED) {
            pressedOnExpander = isOnExpandHandle(event.getPoint());
            shiftDown = event.isShiftDown();
            ctrlDown = event.isControlDown();
        }
        else if (opt == MouseEvent.MOUSE_RELEASED) {
            ctrlDown = false;
            shiftDown = false;
            pressedOnExpander = false;
            dragging = false;
        }

        //Make sure the normal events still get processed
        super.processMouseEvent(event);
    }

    /**
     * Test whether a mouse event occurred on the expand/collapse handle of a row.
     * @param eventPt the location of the mouse event.
     * @return <code>true</code> if the event was over the expand handle.
     */
    public boolean isOnExpandHandle(final Point eventPt) {
        int rowForLocation = rowAtPoint(eventPt);
        if (rowForLocation == -1 || isRowSelected(rowForLocation)) {
            return false;
        }
        Row row = getRowAt(rowForLocation);
        if (!(row instanceof Expandable) || !((Expandable) row).hasChildren()) {
            return false;
        }

        //The handle starts at the expandable column's x, offset by the row's indent level,
        //and is as wide as the collapsed icon.  Mirrored for right-to-left orientation.
        int rectX = getCellRect(rowForLocation, getExpandableColumnViewIndex(), true).x;

        Expandable expandable = (Expandable) row;
        int indent = expandable.getLevel();
        int wd = getCollapsedIcon().getIconWidth();

        // The icon is centred in a 16 px slot after the indent. For example, rectX 0, level 2,
        // indent 10, icon 9 wide gives x = 0+20+3+1 = 24 and w = 33.
        int x = rectX + (indent * getIndent()) + ((16 - wd) / 2) + 1;
        // Without root handles the first slot of 16 px is not drawn, so everything moves left by
        // one slot.
        if (!getShowsRootHandles()) {
            x -= 16;
        }
        int w = x + wd;

        // For right-to-left the span is mirrored across the width of the table; the ends are
        // swapped so that x stays below w.
        if (!getComponentOrientation().isLeftToRight()) {
            int x0 = getWidth() - x;
            int x1 = getWidth() - w;
            x = x1;
            w = x0;
        }

        // Both ends are exclusive, so a click exactly on an edge pixel does not count as on the
        // handle.
        if (eventPt.x > x && eventPt.x < w) {
            return true;
        }

        return false;
    }

    /**
     * Test whether the mouse is currently being dragged (and information being provided by
     * {@link #processMouseMotionEvent}.
     * @return <code>true</code> if so.
     */
    public boolean isDragging() {
        return dragging;
    }

    /**
     * Test whether the mouse was pressed on the expander icon (and information provided by
     * {@link #processMouseEvent}.
     * @return <code>true</code> if so.
     */
    public boolean isPressedOnExpander() {
        return pressedOnExpander;
    }

    /**
     * Test whether shift was down during the last event to occur.
     * @return <code>true</code> if shift is down.
     */
    public boolean isShiftDown() {
        return shiftDown;
    }

    /**
     * Test whether ctrl was down during the last event to occur.
     * @return <code>true</code> if ctrl is down.
     */
    public boolean isCtrlDown() {
        return ctrlDown;
    }

    /**
     * Process mouse wheel events.
     * @param event
     */
    @Override
    protected void processMouseWheelEvent(MouseWheelEvent event) {
        // Any expansion popup is hidden before scrolling so it does not stay behind at an old
        // position.
        hideExpansion();
        super.processMouseWheelEvent(event);
    }


    /**
     * Returns the icon that is used when a node is expanded.
     *
     * The <code>row</code> parameter can be used to add additional information
     * to the rendering. For example, if <code>row</code> is the selected
     * row and the tree has the focus, it can return a special icon to indicate
     * to the user that the tree has focus.
     *
     * @param row a row identifying the row whose expanded icon should be
     * returned
     * @return the Icon to use for the expanded decoration
     */
    @Override
    public Icon getExpandedIcon(int row) {
        if (isRowSelected(row) && hasFocus()) {
            final Icon icon = UIManager.getIcon("Tree.expandedSelectedIcon");
            if (icon != null) {
                return icon;
            }
        }
        return super.getExpandedIcon(row);
    }

    /**
     * Returns the icon that is used when a node is collapsed.
     *
     * The <code>row</code> parameter can be used to add additional information
     * to the rendering. For example, if <code>row</code> is the selected
     * row and the tree has the focus, it can return a special icon to indicate
     * to the user that the tree has focus.
     *
     * @param row a row identifying the row whose collapsed icon should be
     * returned
     * @return the Icon to use for the collapsed decoration
     */
    @Override
    public Icon getCollapsedIcon(int row) {
        if (isRowSelected(row) && hasFocus()) {
            final Icon icon = UIManager.getIcon("Tree.collapsedSelectedIcon");
            if (icon != null) {
                return icon;
            }
        }
        return super.getCollapsedIcon(row);
    }

    /**
     * In delegate mode every delegated key only moves the column lead to column 0 and then runs
     * the wrapped action.
     */
    protected Action createDelegateAction(final Action action, final KeyStroke keyStroke) {
        return new TreeTableAction(action, keyStroke) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final TreeTable table = (TreeTable) e.getSource();

                if (isDelegateEnabled()) {
                    table.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
                }
                else if (!table.isEditing() && table.isExpandable()) {
                    switch (_keyStroke.getKeyCode()) {
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_ADD:
                        // Right or plus first tries to expand the row; if it is already expanded,
                        // the selection moves to its first child.
                        if (expandSelectedRow(table, true, true) || tryExpandCell(table)) {
                            return;
                        }
                    }
                }

                super.actionPerformed(e);
            }

            private boolean tryExpandCell(TreeTable table) {
                int row = table.getSelectionModel().getLeadSelectionIndex();
                int column = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
                int endColumn = column;
                CellSpan cellSpan = table.getCellSpanAt(row, column);
                if (cellSpan != null) {
                    column = cellSpan.getColumn();
                    // A spanned cell counts as covering the expandable column whenever its span
                    // includes that column.
                    endColumn = column + cellSpan.getColumnSpan() - 1;
                }
                int expandableColumn = table.getExpandableColumnViewIndex();

                if (row != -1 && column <= expandableColumn && endColumn >= expandableColumn &&
                        isExpandableRow(table, row)) {
                    Row nextRow = table.getRowAt(row + 1);
                    if (nextRow != null) {
                        table.setSelectedRow(nextRow);
                        return true;
                    }
                }

                return false;
            }

            private boolean isExpandableRow(TreeTable table, int row) {
                Row candidate = TreeTableUtils.getRow(table.getModel(), row);

                if (candidate instanceof Expandable) {
                    Expandable expdblRow = (Expandable) candidate;

                    return expdblRow.hasChildren() && expdblRow.isExpanded();
                }

                return false;
            }
        };
    }

    protected boolean isDelegateEnabled() {
        return false;
    }

    /**
     * In delegate mode Left and Right are mapped to moving to the previous and next row rather
     * than to expanding and collapsing.
     */
    @Override
    protected void replaceAction(KeyStroke keyStroke, int keyStrokeCondition) {
        if (isDelegateEnabled()) {
            Object actionMapKey = getInputMap(keyStrokeCondition).get(keyStroke);
            if (actionMapKey != null) {
                int keyCode = keyStroke.getKeyCode();

                final Action action;

                if (keyCode == KeyEvent.VK_RIGHT) {
                    action = getActionMap().get("selectNextRow");
                }
                else if (keyCode == KeyEvent.VK_LEFT) {
                    action = getActionMap().get("selectPreviousRow");
                }
                else {
                    action = getActionMap().get(actionMapKey);
                }

                getActionMap().put(actionMapKey, createDelegateAction(action, keyStroke));
            }
            else {
                registerKeyboardAction(createDelegateAction(null, keyStroke), keyStroke, keyStrokeCondition);
            }
        }
        else {
            super.replaceAction(keyStroke, keyStrokeCondition);
        }
    }

    /**
     * Incorporates the search thread.
     *
     */
    private class SearchThread extends Thread {

        private SearchMode mode;
        private boolean started = false;

        public SearchThread() {
            setDaemon(true);
            setName("Quicksearch daemon thread for tree table");
        }

        public synchronized void setMode(SearchMode mode) {
            this.mode = mode;
            // Only wakes a thread that is already waiting; a notify sent while a search is running
            // is lost.
            notify();
        }

        public synchronized void awaitStart() {
            // Checks started while holding the monitor, so the notify from run() cannot be missed.
            if (!started) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void run() {
            boolean found;
            while (true) {

                //Wait for the signal to search
                synchronized (this) {
                    //Signal that the thread has started
                    if (!started) {
                        started = true;
                        notify();
                    }
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the loop and so ends the thread; searchThread still
                        // refers to the dead thread afterwards.
                        break;
                    }
                }

                // The searching flag is written here without synchronization while the event
                // thread reads it.
                searching = true;

                try {
                    found = doSearch(mode);
                    controller.complete(found);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    searching = false;
                }
            }
        }
    }

    /**
     * Wraps up a {@link SearchCellRenderer2} instance with a column so that it may be searched.
     *
     */
    public static class SearchColumn {

        private SearchCellRenderer2 renderer;
        private int column;

        /**
         * Constructor.
         * @param renderer the renderer.
         * @param column the column.
         */
        public SearchColumn(SearchCellRenderer2 renderer, int column) {
            this.renderer = renderer;
            this.column = column;
        }

        /**
         * Gets the renderer.
         * @return a SearchCellRenderer2 instance.
         */
        public SearchCellRenderer2 getRenderer() {
            return renderer;
        }

        /**
         * Gets the column index.
         * @return an {@code int} value.
         */
        public int getColumn() {
            return column;
        }
    }
}
