/*
 * Tree table for the tracer view that shows a call tree of CallRow method rows and grouping rows
 * in a name column, a count column and a time column. The constructor creates the actions, then
 * the model and renderers, then the listeners. Each selection change goes through
 * RowSelectionListener into updateActionStates, which enables the actions from the view's
 * recording state and the selected row and refreshes the view's stack list. Navigation walks the
 * row tree to the nearest method row, and getRelativeInvocationBase picks the value a row's time
 * is shown relative to.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.quicksearch.Direction;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.quicksearch.SearchColumn;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.frontend.tracer.actions.CollapseAction;
import com.zendeno.frontend.tracer.actions.CollapseAllAction;
import com.zendeno.frontend.tracer.actions.ExpandAction;
import com.zendeno.frontend.tracer.actions.NextMethodTraceAction;
import com.zendeno.frontend.tracer.actions.PreviousMethodTraceAction;
import com.zendeno.frontend.calltree.node.AbstractCallRow;
import com.zendeno.frontend.calltree.node.CallRow;
import com.zendeno.frontend.calltree.node.ClassCallNode;
import com.zendeno.session.Session;
import com.zendeno.chart.options.RelativeBase;

import java.awt.Dimension;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class MethodTreeTable extends QuickSearchTreeTable implements ColumnInfo {

    private static final Dimension EMPTY_SIZE = new Dimension(0, 0);

    private TracerView traceView;

    private ExpandAction statisticsAction;
    private CollapseAction logarithmicAction;
    private CollapseAllAction methodStatisticsAction;
    private NextMethodTraceAction nextAction;
    private PreviousMethodTraceAction previousAction;
    private SourceAction exceptionalAction;
    private BytecodeAction addAsExceptionalAction;

    private MethodTreeModel model;

    /**
     * The index saved from the last SelectionState; it is read back only through refreshRenderers.
     */
    private int selectedIndex;

    private MethodNameRenderer renderer0;
    private TraceCountRenderer renderer1;
    private DeltaTimeRenderer renderer2;

    private SearchColumn[] columnSpans;

    /**
     * Order matters here: initActions needs traceView, initTable creates the model and the columns
     * that the renderers go on, and the listeners come last so that updateActionStates never runs
     * before the model and the actions exist.
     */
    public MethodTreeTable(TracerView traceView) {
        this.traceView = traceView;
        initActions();
        initTable();
        initListeners();
    }

    @Override
    public String getLabel() {
        // A method row is labelled with the declaring class of the method found from its from-id,
        // a class node with its owner's class name, and any other row with null.
        Row selectedRow = getRowAt(getSelectedRow());
        if (selectedRow instanceof CallRow) {
            MethodInfo2 methodInfo = findMethod((CallRow) selectedRow);
            return methodInfo.getDeclaringType().getClassName();
        } else if (selectedRow instanceof ClassCallNode) {
            ClassCallNode classCallNode = (ClassCallNode) selectedRow;
            return classCallNode.getOwner().getClassName();
        } else {
            return null;
        }
    }

    @Override
    public String getHint() {
        Row selectedRow = getRowAt(getSelectedRow());
        if (selectedRow instanceof CallRow) {
            MethodInfo2 methodInfo = findMethod((CallRow) selectedRow);
            return methodInfo.getMethodName();
        } else {
            return null;
        }
    }

    @Override
    public String getUnit() {
        Row selectedRow = getRowAt(getSelectedRow());
        if (selectedRow instanceof CallRow) {
            MethodInfo2 methodInfo = findMethod((CallRow) selectedRow);
            return methodInfo.getMethodSignature();
        } else {
            return null;
        }
    }

    private MethodInfo2 findMethod(CallRow call) {
        // The method row's getFromId, boxed as a Long, is looked up through the frame's session
        // view; getLabel, getHint and getUnit all resolve rows this way.
        return ((FrontendFrame) traceView.getSession()).getSessionView().findMethod(Long.valueOf(call.getFromId()));
    }

    @Override
    public Session getValueType() {
        return ((FrontendFrame) traceView.getSession()).getSession2();
    }

    @Override
    protected SearchColumn[] getSearchColumns() {
        return columnSpans;
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    public int refreshRenderers() {
        return selectedIndex;
    }

    public TracerView clearRenderers() {
        return traceView;
    }

    public ExpandAction getStatisticsAction() {
        return statisticsAction;
    }

    public CollapseAction getLogarithmicAction() {
        return logarithmicAction;
    }

    public CollapseAllAction getMethodStatisticsAction() {
        return methodStatisticsAction;
    }

    public NextMethodTraceAction getNextAction() {
        return nextAction;
    }

    public PreviousMethodTraceAction getPreviousAction() {
        return previousAction;
    }

    public SourceAction getExceptionalAction() {
        return exceptionalAction;
    }

    public BytecodeAction getAddAsExceptionalAction() {
        return addAsExceptionalAction;
    }

    /**
     * The search is reset before the rows are replaced. Then the saved selection and index are
     * applied, and the action states are recomputed for the restored selection.
     */
    public void setState(SelectionState state) {
        resetSearch();
        model.setOriginalRows(state.getRows());
        setSelectedRow(state.getSelectedRow());
        selectedIndex = state.getSelectedIndex();
        updateActionStates();
    }

    private void initActions() {
        statisticsAction = new ExpandAction(this);
        logarithmicAction = new CollapseAction(this);
        methodStatisticsAction = new CollapseAllAction(this);
        nextAction = new NextMethodTraceAction(this);
        previousAction = new PreviousMethodTraceAction(this);

        FrontendFrame frontendFrame = (FrontendFrame) traceView.getSession();
        exceptionalAction = new SourceAction(frontendFrame, this);
        addAsExceptionalAction = new BytecodeAction(frontendFrame, this);
    }

    private void initTable() {
        setShowGrid(false);
        // A preferred size of zero hides the header while keeping it in place.
        getTableHeader().setPreferredSize(new Dimension(0, 0));
        setIntercellSpacing(EMPTY_SIZE);

        model = new MethodTreeModel();
        // The columns exist only after setModel creates them from the model, so the renderers can
        // be installed only after this call.
        setModel(model);

        renderer1 = new TraceCountRenderer();
        renderer2 = new DeltaTimeRenderer(this);
        renderer0 = new MethodNameRenderer(this);
        // Quick search matches only the text drawn by the name renderer in column 0.
        columnSpans = new SearchColumn[]{new SearchColumn(renderer0, 0)};

        TableColumnModel columnModel = getColumnModel();
        columnModel.getColumn(0).setCellRenderer(renderer0);
        TableColumn column = columnModel.getColumn(1);
        column.setCellRenderer(renderer1);
        // The count and time columns get fixed widths measured by their renderers, which leaves
        // all the remaining width to the name column.
        setFixedColumnWidth(column, renderer1.measureWidth());
        column = columnModel.getColumn(2);
        column.setCellRenderer(renderer2);
        setFixedColumnWidth(column, renderer2.measureWidth());

        setRowHeight(renderer0.measureHeight());
    }

    private void setFixedColumnWidth(TableColumn column, int width) {
        // Setting the width, the maximum and the minimum to one value pins the column, so neither
        // resizing nor the user can change it.
        column.setWidth(width);
        column.setMaxWidth(width);
        column.setMinWidth(width);
    }

    private void initListeners() {
        getSelectionModel().addListSelectionListener(new RowSelectionListener(this));
        getColumnModel().getSelectionModel().addListSelectionListener(new ColumnSelectionListener(this));
        addKeyListener(new KeyNavigationListener(this));
    }

    public void clearOriginalRows() {
        model.setOriginalRows(null);
    }

    public MethodTreeModel getTableModel() {
        return model;
    }

    public int getFirstColumnIndex() {
        return 1;
    }

    /**
     * While the view's record action is not recording, every action here is disabled. With
     * recording on, methodStatisticsAction needs nothing more. The next action needs a method row
     * ahead, which findAdjacent searches from row 0 when nothing is selected. The previous action
     * also needs a real selection. The frame-backed pair needs the selected row to be a method row
     * or a class node.
     */
    public void updateActionStates() {
        boolean frameRecording = traceView.getRecordAction().isRecording();
        boolean rowSelected = getSelectedRow() > -1;
        boolean selectionEnabled = frameRecording && rowSelected;

        statisticsAction.setEnabled(selectionEnabled);
        logarithmicAction.setEnabled(selectionEnabled);
        methodStatisticsAction.setEnabled(frameRecording);
        nextAction.setEnabled(frameRecording && hasAdjacent(Direction.NEXT));
        previousAction.setEnabled(selectionEnabled && hasAdjacent(Direction.PREVIOUS));

        Row selectedRow = getRowAt(getSelectedRow());
        boolean sourceActionEnabled = selectedRow instanceof CallRow || selectedRow instanceof ClassCallNode;
        exceptionalAction.setEnabled(frameRecording && sourceActionEnabled);
        addAsExceptionalAction.setEnabled(frameRecording && sourceActionEnabled);

        // This runs on every selection change, so the stack list always follows the selection.
        traceView.updateStackList();
    }

    public void refreshRows() {
        model.fireTableDataChanged();
    }

    public void selectNext() {
        moveSelection(Direction.NEXT);
    }

    public void selectPrevious() {
        moveSelection(Direction.PREVIOUS);
    }

    private void moveSelection(Direction dir) {
        CallRow callRow = findAdjacent(dir);
        if (callRow != null) {
            // When no method row lies in that direction the selection stays where it is.
            setSelectedRow(callRow);
        }
    }

    private boolean hasAdjacent(Direction dir) {
        return findAdjacent(dir) != null;
    }

    private CallRow findAdjacent(Direction dir) {
        // With no selection the search starts at row 0; an empty table has no adjacent row.
        int rowIndex = getSelectedRow();
        if (rowIndex < 0) {
            if (getRowCount() > 0) {
                rowIndex = 0;
            } else {
                return null;
            }
        }

        Row row = getRowAt(rowIndex);
        return findAdjacentRow(row, dir);
    }

    public CallRow findNextMethodRow(Row row) {
        return findAdjacentRow(row, Direction.NEXT);
    }

    // Climbs to the nearest ancestor that has a sibling in the given direction,
    // then descends through expandable rows down to a method row.
    private CallRow findAdjacentRow(Row row, Direction dir) {
        // For NEXT from a non-method row the climb is skipped and the row itself is descended
        // into, so its first descendant method row is the answer. Otherwise the walk climbs until
        // some row has a sibling in that direction, and reaching the root means there is none.
        // Example: if method row m2 is the last child of class node C1, NEXT climbs to C1, steps
        // to its sibling C2 and descends to C2's first child.
        if (dir == Direction.PREVIOUS || row instanceof CallRow) {
            while (!(row instanceof RootExpandableRow)) {
                if (adjacentSibling(row, dir) != null) {
                    break;
                }
                row = (Row) row.getParent();
            }
            if (row instanceof RootExpandableRow) {
                return null;
            }
            row = adjacentSibling(row, dir);
        }

        while (row instanceof ExpandableRow) {
            ExpandableRow expandableRow = (ExpandableRow) row;
            if (expandableRow.getChildrenCount() == 0) {
                // An empty expandable row stops the descent with null instead of landing on a row
                // that is not a method row.
                System.err.println("ERROR: expandable row has no children");
                return null;
            }
            row = adjacentChild(expandableRow, dir);
        }

        // The descent ends on the first row that is not expandable, which is treated as a method
        // row.
        return (CallRow) row;
    }

    private Row adjacentSibling(Row row, Direction dir) {
        switch (dir) {
            case NEXT:
                // A null sibling at either end of a level is what makes findAdjacentRow keep
                // climbing.
                return (Row) row.getNextSibling();
            case PREVIOUS:
                return (Row) row.getPreviousSibling();
            default:
                throw new RuntimeException(dir.toString());
        }
    }

    private Row adjacentChild(ExpandableRow row, Direction dir) {
        switch (dir) {
            case NEXT:
                // NEXT descends into the first child and PREVIOUS into the last, so each step
                // lands on the nearest row in that direction.
                return (Row) row.getChildAt(0);
            case PREVIOUS:
                return (Row) row.getChildAt(row.getChildrenCount() - 1);
            default:
                throw new RuntimeException(dir.toString());
        }
    }

    protected TableCellRenderer createCellRenderer() {
        return new TreeCellRenderer2(this);
    }

    /**
     * The view's time display setting chooses the base. It is either the trace start time, the
     * value of the row before this one as given by previousRow, or the value of the nearest
     * preceding row of the same class. If no such row exists, baseValue falls back to the start
     * time.
     */
    public long getRelativeInvocationBase(int selectedRow) {
        Row row = getRowAt(selectedRow);
        RelativeBase relativeBase = traceView.chooseOutputFile().getTimeDisplay();
        switch (relativeBase) {
            case RELATIVE_TO_FIRST_TRACE:
                return traceView.getStartTime();
            case RELATIVE_TO_PREVIOUS_NODE:
                row = previousRow(row);
                break;
            case RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE:
                row = previousSameTypeRow(row);
                break;
            default:
                throw new RuntimeException(relativeBase.toString());
        }
        return baseValue(row);
    }

    // Finds the closest preceding row of the same class, descending into the
    // last children of preceding expandable rows.
    private Row previousSameTypeRow(Row row) {
        Row parent = row;
        Row previous;

        // Climb until a row has a previous sibling, and return null at the root. parent is
        // advanced only after its sibling has been read, so the row itself is checked first.
        while (true) {
            if (parent instanceof RootExpandableRow) {
                return null;
            }
            previous = (Row) parent.getPreviousSibling();
            parent = (Row) parent.getParent();
            if (previous != null) {
                break;
            }
        }

        // Descend through last children until the class matches. For example, a CallRow whose
        // previous sibling is a class node continues into that node's last child. A mismatched row
        // that is not expandable gives null.
        while (previous != null && row.getClass() != previous.getClass()) {
            if (!(previous instanceof ExpandableRow)) {
                System.err.println("ERROR: class mismatch, last available row type is " + previous.getClass() + ", looking for " + row.getClass());
                return null;
            }

            previous = lastChildRow((ExpandableRow) previous);
        }

        return previous;
    }

    /**
     * A null row means no base row was found, so the start time is used. A method row gives its
     * getSize, and any other row is read as an AbstractCallRow key.
     */
    private long baseValue(Row row) {
        if (row == null) {
            return traceView.getStartTime();
        } else if (row instanceof CallRow) {
            return ((CallRow) row).getSize();
        } else {
            return ((AbstractCallRow) row).getKey();
        }
    }
}
