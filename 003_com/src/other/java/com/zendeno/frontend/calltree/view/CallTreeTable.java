/*
 * Shows call-tree rows in a tree table with a hidden header, one tree column and two fixed-width
 * columns that are set up once the look and feel is ready. The constructor builds the actions
 * first, then the model and renderers, then the listeners, and every selection change re-runs
 * updateEnabledStates, which enables actions from the connection state and the selected row.
 * Alt+Up/Down and selectNext/selectPrevious move between MethodRow leaves by climbing to an
 * ancestor's sibling and descending to its edge child. getReferenceTime picks the time a row is
 * measured against according to the controller's display setting.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.selector.table.SelectorExpandablePanel;
import com.welneria.framework.gui.table.ExtendedTreeTable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.zendeno.config.AgentConfig;
import com.zendeno.views.options.CallTracerTimeDisplay;
import com.zendeno.core.descriptor.ClassDescriptor2;
import com.zendeno.core.descriptor.MethodRef;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.calltree.view.table.action.CollapseAction;
import com.zendeno.frontend.calltree.view.table.action.ExpandAction;
import com.zendeno.frontend.calltree.view.table.action.NextMatchAction;
import com.zendeno.frontend.calltree.view.table.action.PreviousMatchAction;
import com.zendeno.frontend.calltree.view.table.action.RefreshAction;
import com.zendeno.frontend.calltree.view.table.row.ClassRow;
import com.zendeno.frontend.calltree.view.table.row.MethodRow;
import com.zendeno.frontend.calltree.view.table.row.SummaryRow;
import com.zendeno.frontend.grid.TableDescriptor;
import com.zendeno.frontend.common.ui.grid.action.DetailsAction;
import com.zendeno.frontend.common.ui.grid.action.SourceAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CallTreeTable extends ExtendedTreeTable implements TableDescriptor {

    /**
     * Shared zero size used to remove the spacing between cells.
     */
    private static final Dimension ZERO_SIZE = new Dimension(0, 0);

    private TreeController controller;

    private ExpandAction expandAction;

    private CollapseAction collapseAction;

    private RefreshAction refreshAction;

    private NextMatchAction nextMatchAction;

    private PreviousMatchAction previousMatchAction;

    private SourceAction sourceAction;

    private DetailsAction detailsAction;

    private TreeRowModel model;

    /**
     * Index restored by findEntry and only read through getSelectedIndex; ordinary selection
     * changes do not update it.
     */
    private int selectedIndex;

    private RowRenderer rowRenderer;

    /**
     * Single entry binding rowRenderer to column 0, returned by getColumnRenderers since
     * usesColumnRenderers is true.
     */
    private ExtendedTreeTable.ColumnRenderer[] renderers;

    /**
     * Order matters: the actions must exist before the listeners are installed, because every
     * selection event calls updateEnabledStates, which calls setEnabled on each action.
     */
    public CallTreeTable(TreeController controller) {
        this.controller = controller;
        createActions();
        configureTable();
        installListeners();
    }

    @Override
    public String getLabel() {
        // Returns the class name of the selected method or class row; a method row is resolved
        // through the session's method registry, and a method with no class descriptor yields
        // null.
        Row currentRow = getRowAt(getSelectedRow());
        if (currentRow instanceof MethodRow) {
            ClassDescriptor2 classDescriptor = getMethodRef((MethodRow)currentRow).getClassDescriptor();
            return classDescriptor != null ? classDescriptor.getClassName() : null;
        }
        if (currentRow instanceof ClassRow) {
            return ((ClassRow)currentRow).getClassDescriptor().getClassName();
        }
        return null;
    }

    @Override
    public String getTooltip() {
        Row currentRow = getRowAt(getSelectedRow());
        if (currentRow instanceof MethodRow) {
            return getMethodRef((MethodRow)currentRow).getMethodName();
        }
        return null;
    }

    @Override
    public String getDescription() {
        Row currentRow = getRowAt(getSelectedRow());
        if (currentRow instanceof MethodRow) {
            return getMethodRef((MethodRow)currentRow).getMethodSignature();
        }
        return null;
    }

    /**
     * Resolves the row's method id through the session's method registry; the session must be a
     * FrontendSession for the cast to succeed.
     */
    private MethodRef getMethodRef(MethodRow methodRow) {
        return ((FrontendSession)controller.getSession()).getMethodRegistry().getMethod(methodRow.getMethodId());
    }

    @Override
    public AgentConfig getDataSource() {
        return ((FrontendSession)controller.getSession()).getSessionConf();
    }

    @Override
    protected ColumnRenderer[] getColumnRenderers() {
        return renderers;
    }

    @Override
    protected boolean usesColumnRenderers() {
        return true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public TreeController getController() {
        return controller;
    }

    public ExpandAction getExpandAction() {
        return expandAction;
    }

    public CollapseAction getCollapseAction() {
        return collapseAction;
    }

    public RefreshAction getRefreshAction() {
        return refreshAction;
    }

    public NextMatchAction getNextMatchAction() {
        return nextMatchAction;
    }

    public PreviousMatchAction getPreviousMatchAction() {
        return previousMatchAction;
    }

    public SourceAction getSourceAction() {
        return sourceAction;
    }

    public DetailsAction getDetailsAction() {
        return detailsAction;
    }

    /**
     * Restores a saved view: the saved rows are installed before the saved selection is applied,
     * so the selected row is looked up among the new rows, and updateEnabledStates is called
     * explicitly so action states match even when setting the selection fires no change.
     */
    public void findEntry(TreeViewState state) {
        prepareRowChange();
        model.setOriginalRows(state.getRows());
        setSelectedRow(state.getSelectedRow());
        selectedIndex = state.getSelectedIndex();
        updateEnabledStates();
    }

    /**
     * Source and details actions get the session as a FrontendSession; the other actions only get
     * this table.
     */
    private void createActions() {
        expandAction = new ExpandAction(this);
        collapseAction = new CollapseAction(this);
        refreshAction = new RefreshAction(this);
        nextMatchAction = new NextMatchAction(this);
        previousMatchAction = new PreviousMatchAction(this);
        FrontendSession frontendSession = (FrontendSession)controller.getSession();
        sourceAction = new SourceAction(frontendSession, this);
        detailsAction = new DetailsAction(frontendSession, this);
    }

    private void configureTable() {
        setShowGrid(false);
        // A zero preferred header size hides the column header.
        getTableHeader().setPreferredSize(new Dimension(0, 0));
        setIntercellSpacing(ZERO_SIZE);
        model = new TreeRowModel();
        setModel(model);

        rowRenderer = new RowRenderer(this);
        renderers = (new ColumnRenderer[] {new ExtendedTreeTable.ColumnRenderer(rowRenderer, 0)});
        getColumnModel().getColumn(0).setCellRenderer(rowRenderer);
        // configureColumns is deferred until SwingLafUtils reports the table ready, so the row
        // height and the widths of columns 1 and 2 come from renderers created at that point.
        SwingLafUtils.invokeWhenReady(this, CallTreeTable::configureColumns);
    }

    /**
     * Sets the row height from the row renderer, then gives the summary column (1) and the detail
     * column (2) their renderers and pins each to the width its renderer reports.
     */
    private void configureColumns() {
        setRowHeight(rowRenderer.getPreferredRowHeight());
        TableColumn summaryColumn = columnModel.getColumn(1);
        SummaryCellRenderer summaryCellRenderer = new SummaryCellRenderer();
        summaryColumn.setCellRenderer(summaryCellRenderer);
        setColumnWidth(summaryColumn, summaryCellRenderer.getColumnWidth());
        TableColumn detailColumn = columnModel.getColumn(2);
        DetailCellRenderer detailCellRenderer = new DetailCellRenderer(this);
        detailColumn.setCellRenderer(detailCellRenderer);
        setColumnWidth(detailColumn, detailCellRenderer.getColumnWidth());
    }

    /**
     * Pins a column to exactly width: the bounds are first opened to 0..Integer.MAX_VALUE so
     * setWidth is not clamped by old limits, then min and max are both set to width. For example,
     * a column with max 50 asked for width 80 would otherwise stay at 50.
     */
    private void setColumnWidth(TableColumn column, int width) {
        column.setMaxWidth(Integer.MAX_VALUE);
        column.setMinWidth(0);
        column.setWidth(width);
        column.setMaxWidth(width);
        column.setMinWidth(width);
    }

    private void installListeners() {
        // Every row selection change recomputes action states.
        getSelectionModel().addListSelectionListener(e -> updateEnabledStates());
        // Keeps column selection on column 0, resetting it whenever any other column becomes
        // selected.
        getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (getSelectedColumn() != 0) {
                getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
            }
        });
        addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Alt+Down and Alt+Up jump to the next or previous method row; the mask test only
                // requires Alt, so other modifiers may be held too, and the event is consumed so
                // the table's key bindings do not also handle it.
                if (e.getKeyCode() == KeyEvent.VK_DOWN && (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK) {
                    moveSelection(Direction.NEXT);
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_UP && (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK) {
                    moveSelection(Direction.PREVIOUS);
                    e.consume();
                }
            }

        });
    }

    public void clearRows() {
        model.setOriginalRows(null);
    }

    public TreeRowModel getTreeModel() {
        return model;
    }

    public int getSelectionLimit() {
        return 1;
    }

    /**
     * Every action is disabled when the controller is not connected; the result is broadcast
     * through fireActionsChanged.
     */
    public void updateEnabledStates() {
        boolean isConnected = controller.isConnected();
        boolean isAnythingSelected = getSelectedRow() > -1;
        expandAction.setEnabled(isConnected && isAnythingSelected);
        collapseAction.setEnabled(isConnected && isAnythingSelected);
        refreshAction.setEnabled(isConnected);
        // Next match needs no selection because findAdjacentNode then starts from row 0, while
        // previous match needs one.
        nextMatchAction.setEnabled(isConnected && canMove(Direction.NEXT));
        previousMatchAction.setEnabled(isConnected && isAnythingSelected && canMove(Direction.PREVIOUS));
        Row row = getRowAt(getSelectedRow());
        // Source and details only apply to method and class rows.
        boolean hasSource = row instanceof MethodRow || row instanceof ClassRow;
        sourceAction.setEnabled(isConnected && hasSource);
        detailsAction.setEnabled(isConnected && hasSource);
        controller.fireActionsChanged();
    }

    public void refresh() {
        model.fireTableDataChanged();
    }

    public void selectNext() {
        moveSelection(Direction.NEXT);
    }

    public void selectPrevious() {
        moveSelection(Direction.PREVIOUS);
    }

    /**
     * Leaves the selection unchanged when there is no method row in that direction.
     */
    private void moveSelection(Direction direction) {
        MethodRow node = findAdjacentNode(direction);
        if (node != null) {
            setSelectedRow(node);
        }
    }

    private boolean canMove(Direction direction) {
        return findAdjacentNode(direction) != null;
    }

    /**
     * With no selection the search starts from row 0, and an empty table yields null.
     */
    private MethodRow findAdjacentNode(Direction direction) {
        Row currentRow;
        int selectedRow = getSelectedRow();
        if (selectedRow < 0) {
            if (getRowCount() > 0) {
                selectedRow = 0;
            } else {
                return null;
            }
        }
        currentRow = getRowAt(selectedRow);
        return findNodeFrom(currentRow, direction);
    }

    /**
     * For a non-method row this descends to its first method leaf; for a method row it returns the
     * following method row, not the row itself, because findNodeFrom first steps to a sibling.
     */
    public MethodRow toNode(Row row) {
        return findNodeFrom(row, Direction.NEXT);
    }

    private MethodRow findNodeFrom(Row currentRow, Direction direction) {
        // climb to the nearest ancestor that has a sibling in the given direction, then step onto that sibling
        boolean startFromExpandablePosition = direction == Direction.PREVIOUS || currentRow instanceof MethodRow;
        // The climb runs for every PREVIOUS search and for NEXT only from a method row; a NEXT
        // search from an expandable row instead descends into that row's own children. Example:
        // root holds A(m1, m2) and B(m3); NEXT from m2 climbs to A, steps to B and descends to m3,
        // while PREVIOUS from m3 climbs to B, steps to A and descends to its last child m2.
        if (startFromExpandablePosition) {
            Row sibling;
            while (!(currentRow instanceof RootExpandableRow)) {
                sibling = getSibling(currentRow, direction);
                if (sibling == null) {
                    currentRow = (Row)currentRow.getParent();
                } else {
                    break;
                }
            }
            // Reaching the root means no ancestor has a sibling in that direction, so there is no
            // further row.
            if (currentRow instanceof RootExpandableRow) {
                return null;
            }
            currentRow = getSibling(currentRow, direction);
        }
        // Descends to the first child for NEXT or the last child for PREVIOUS until a leaf is
        // reached.
        while (currentRow instanceof ExpandableRow) {
            ExpandableRow expandableRow = (ExpandableRow)currentRow;
            // An expandable row with no children ends the search with null after printing an
            // error.
            if (expandableRow.getChildrenCount() == 0) {
                System.err.println("ERROR: expandable row has no children");
                return null;
            } else {
                currentRow = getChildEdge(expandableRow, direction);
            }
        }
        // A leaf that is not a method row, such as a summary row, yields null.
        if (currentRow instanceof MethodRow) {
            return (MethodRow)currentRow;
        }
        return null;
    }

    private Row getSibling(Row row, Direction direction) {
        return switch (direction) {
            case NEXT -> (Row)row.getNextSibling();
            case PREVIOUS -> (Row)row.getPreviousSibling();
        };
    }

    /**
     * The caller only passes rows with at least one child, so the PREVIOUS index childrenCount - 1
     * is never negative.
     */
    private Row getChildEdge(ExpandableRow row, Direction direction) {
        return switch (direction) {
            case NEXT -> (Row)row.getChildAt(0);
            case PREVIOUS -> (Row)row.getChildAt(row.getChildrenCount() - 1);
        };
    }

    /**
     * Uses a SelectorExpandablePanel bound to this table for the expand/collapse part of tree
     * cells.
     */
    protected TableCellRenderer createCellRenderer() {
        return new TreeTableCellRenderer() {
            protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable) {
                return new SelectorExpandablePanel(CallTreeTable.this);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // the focus is never painted for these cells
                return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            }
        };
    }

    /**
     * Returns the time a row is measured against: the first trace time, the time of the row before
     * it, or the time of the closest earlier row of the same class; when no such earlier row
     * exists, getTimeOf falls back to the first trace time.
     */
    public long getReferenceTime(int rowIndex) {
        Row current = getRowAt(rowIndex);
        CallTracerTimeDisplay referenceTime = controller.getSettings().getTimeDisplay();
        return switch (referenceTime) {
            case RELATIVE_TO_FIRST_TRACE -> controller.getFirstTraceTime();
            case RELATIVE_TO_PREVIOUS_NODE -> {
                Row previousRow = getPreviousRow(current);
                yield getTimeOf(previousRow);
            }
            case RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE -> {
                Row previousSiblingWithSameType = findPreviousSameType(current);
                yield getTimeOf(previousSiblingWithSameType);
            }
        };
    }

    /**
     * Climbs from row until the row or an ancestor has a previous sibling, then follows
     * getLastChild down from that sibling until it finds a row of exactly row's class, so
     * subclasses do not match. Example: root holds A(m1, m2) and B(m3), with A of another class;
     * from m3 the climb reaches A, and descending to A's last child gives m2.
     */
    private Row findPreviousSameType(Row row) {
        Row parent = row;

        Row sibling;
        do {
            // The root check comes before the sibling lookup, so reaching the root without finding
            // any previous sibling returns null.
            if (parent instanceof RootExpandableRow) {
                return null;
            }
            sibling = (Row)parent.getPreviousSibling();
            parent = (Row)parent.getParent();
        } while (sibling == null);

        while (sibling != null) {
            if (row.getClass() == sibling.getClass()) {
                return sibling;
            }
            // A leaf of a different class ends the search with an error and null.
            if (sibling instanceof ExpandableRow) {
                sibling = getLastChild((ExpandableRow)sibling);
            } else {
                System.err.println("ERROR: class mismatch, last available row type is " + sibling.getClass() + ", looking for "
                        + row.getClass());
                return null;
            }
        }

        return null;
    }

    /**
     * Returns a method row's own time; any other non-null row is cast to SummaryRow, so it must be
     * one.
     */
    private long getTimeOf(Row row) {
        if (row == null) {
            // without a reference row, times are relative to the first trace
            return controller.getFirstTraceTime();
        } else if (row instanceof MethodRow) {
            return ((MethodRow)row).getTime();
        } else {
            return ((SummaryRow)row).getTime();
        }
    }

}
