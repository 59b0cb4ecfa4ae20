/*
 * Tree table for the call tracer's method traces. A SpanningTreeTableModel holds the rows, column
 * 0 draws the tree, and columns 1 and 2 are fixed at widths measured from their renderers, with no
 * header or grid. As a SourceLocation it resolves the selected row to a class, method and
 * signature through the frame model. The selection listener keeps the expand, collapse,
 * navigation, copy and jump actions in step. Navigation moves between MethodEntryRow leaves in
 * tree order, getRelativeTime picks a reference time per display option, and applyState loads a
 * whole CallTreeSelection.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.grid.tree.TreeTablePanel;
import com.welneria.framework.gui.table.BaseTreeTable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.zendeno.model.SessionConfig;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.common.result.table.SourceLocation;
import com.zendeno.frontend.common.result.table.actions.CopyAction;
import com.zendeno.frontend.common.result.table.actions.JumpToSourceAction;
import com.zendeno.frontend.hiddenelements.actions.CollapseAction;
import com.zendeno.frontend.hiddenelements.actions.CollapseAllAction;
import com.zendeno.frontend.hiddenelements.actions.ExpandAction;
import com.zendeno.frontend.hiddenelements.actions.SkipNextMethodTraceAction;
import com.zendeno.frontend.hiddenelements.actions.SkipPreviousMethodTraceAction;
import com.zendeno.frontend.cpu.view.hiddenelements.rows.ClassRow;
import com.zendeno.frontend.cpu.view.hiddenelements.rows.MethodEntryRow;
import com.zendeno.frontend.cpu.view.hiddenelements.rows.MethodTraceRow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CallTreeTable extends BaseTreeTable implements SourceLocation
{
  /**
   * Shared zero-size dimension used to remove the spacing between cells.
   */
  private static final Dimension ZERO_SIZE = new Dimension(0, 0);

  private CallTracerView owner;

  private ExpandAction expandAction;
  private CollapseAction collapseAction;
  private CollapseAllAction collapseAllAction;
  private SkipNextMethodTraceAction nextAction;
  private SkipPreviousMethodTraceAction previousAction;
  private CopyAction copyAction;
  private JumpToSourceAction jumpToSourceAction;

  private SpanningTreeTableModel model;

  /**
   * Set only by applyState; stays 0 until a selection state is applied.
   */
  private int traceIndex;
  private MethodTraceRenderer treeRenderer;
  private TraceCountRenderer timeRenderer;
  private TimeDeltaRenderer extraRenderer;
  /**
   * Built in configureTable with one key for the tree renderer on column 0, and returned by
   * getSortKeys.
   */
  private SortKey[] sortKeys;

  public CallTreeTable(CallTracerView owner)
  {
    this.owner = owner;

    // The actions must exist before addListeners, because the selection listener calls
    // updateActionStates, which uses every action field.
    createActions();
    configureTable();
    addListeners();
  }

  @Override
  public String getClassName()
  {
    Row row = getRowAt(getSelectedRow());
    if (row instanceof MethodEntryRow)
    {
      // A MethodEntryRow resolves its call id through the model; a missing class descriptor gives
      // a null class name.
      ClassDescriptor2 descriptor = getCallInfo((MethodEntryRow)row).getClassDescriptor();
      return descriptor != null ? descriptor.getName() : null;
    }
    else if (row instanceof ClassRow)
      return ((ClassRow)row).getClassDescriptor().getName();

    return null;
  }

  @Override
  public String getMethodName()
  {
    Row row = getRowAt(getSelectedRow());
    if (row instanceof MethodEntryRow)
      return getCallInfo((MethodEntryRow)row).getMethodName();
    // A ClassRow yields a class name in getClassName but no method here.
    return null;
  }

  @Override
  public String getMethodSignature()
  {
    Row row = getRowAt(getSelectedRow());
    if (row instanceof MethodEntryRow)
      return getCallInfo((MethodEntryRow)row).getMethodSignature();
    return null;
  }

  private MethodDescriptor2 getCallInfo(MethodEntryRow row)
  {
    // The owner's frame must be a MainFrame, whose model maps the row's call id to its descriptor.
    return ((MainFrame)owner.getFrame()).getModel().findCallInfo(row.getCallId());
  }

  @Override
  public SessionConfig getSessionConfig()
  {
    return ((MainFrame)owner.getFrame()).getSessionConf();
  }

  @Override
  protected SortKey[] getSortKeys()
  {
    return sortKeys;
  }

  @Override
  protected boolean isSortable() {
    return true;
  }

  public int getTraceIndex()
  {
    return traceIndex;
  }

  public CallTracerView getOwner()
  {
    return owner;
  }

  public ExpandAction getExpandAction()
  {
    return expandAction;
  }

  public CollapseAction getCollapseAction()
  {
    return collapseAction;
  }

  public CollapseAllAction getCollapseAllAction()
  {
    return collapseAllAction;
  }

  public SkipNextMethodTraceAction getNextAction()
  {
    return nextAction;
  }

  public SkipPreviousMethodTraceAction getPreviousAction()
  {
    return previousAction;
  }

  public CopyAction getCopyAction()
  {
    return copyAction;
  }

  public JumpToSourceAction getJumpToSourceAction()
  {
    return jumpToSourceAction;
  }

  public void applyState(CallTreeSelection selection)
  {
    // The tree state is reset before the rows are replaced, and the actions are updated last so
    // they reflect the new rows, selected row and trace index.
    resetTreeState();
    model.setOriginalRows(selection.getRows());
    setSelectedRow(selection.getRow());
    traceIndex = selection.getIndex();
    updateActionStates();
  }

  private void setColumnWidth(TableColumn column, int width)
  {
    // Setting the width, minimum and maximum to the same value pins the column so it cannot be
    // resized.
    column.setWidth(width);
    column.setMaxWidth(width);
    column.setMinWidth(width);
  }

  private void addListeners()
  {
    getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        updateActionStates();
      }
    });

    getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Column selection is forced back to column 0; the event this causes sees column 0 and
        // does not loop.
        if (getSelectedColumn() != 0)
          getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
      }
    });

    addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        // Alt+Down and Alt+Up jump to the next or previous method entry, and consuming the event
        // stops the table's own key bindings from also moving the row.
        if (e.getKeyCode() == KeyEvent.VK_DOWN && (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK)
        {
          moveSelection(Direction.NEXT);
          e.consume();
        }
        else if (e.getKeyCode() == KeyEvent.VK_UP && (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK)
        {
          moveSelection(Direction.PREVIOUS);
          e.consume();
        }
      }
    });
  }

  public void clearRows()
  {
    model.setOriginalRows(null);
  }

  public SpanningTreeTableModel getTraceTableModel()
  {
    return model;
  }

  public int getSelectionMode()
  {
    return 1;
  }

  public void updateActionStates()
  {
    // The owner can disable every action at once; the other conditions only narrow that.
    boolean enabled = owner.isActionsEnabled();

    boolean selection = getSelectedRow() > -1;

    expandAction.setEnabled(enabled && selection);
    collapseAction.setEnabled(enabled && selection);
    collapseAllAction.setEnabled(enabled);

    // Next needs no selection, because findAdjacentNode starts from row 0 when nothing is
    // selected, while Previous also requires one.
    nextAction.setEnabled(enabled && canMove(Direction.NEXT));
    previousAction.setEnabled(enabled && selection && canMove(Direction.PREVIOUS));

    Row row = getRowAt(getSelectedRow());
    // Copy and jump to source need a row that the SourceLocation methods can resolve, which is a
    // method entry or a class.
    boolean hasTarget = row instanceof MethodEntryRow || row instanceof ClassRow;
    copyAction.setEnabled(enabled && hasTarget);
    jumpToSourceAction.setEnabled(enabled && hasTarget);

    // The owner's status is also refreshed on each selection change, because the selection
    // listener calls this method.
    owner.refreshStatus();
  }

  public void refreshRows()
  {
    model.fireTableDataChanged();
  }

  public void selectNext()
  {
    moveSelection(Direction.NEXT);
  }

  public void selectPrevious()
  {
    moveSelection(Direction.PREVIOUS);
  }

  private void moveSelection(Direction direction)
  {
    MethodEntryRow node = findAdjacentNode(direction);
    // With no adjacent method entry, the selection stays where it is.
    if (node != null)
      setSelectedRow(node);
  }

  private boolean canMove(Direction direction)
  {
    return findAdjacentNode(direction) != null;
  }

  private MethodEntryRow findAdjacentNode(Direction direction)
  {
    int selectedRow = getSelectedRow();
    // Without a selection the search starts from row 0; an empty table has nowhere to move.
    if (selectedRow < 0)
    {
      if (getRowCount() > 0)
        selectedRow = 0;
      else
        return null;
    }

    return findNode(getRowAt(selectedRow), direction);
  }

  /**
   * For an expandable row that is not a MethodEntryRow, this gives its first method entry; for a
   * MethodEntryRow it gives the following entry, not the row itself.
   */
  public MethodEntryRow findNodeFor(Row row)
  {
    return findNode(row, Direction.NEXT);
  }

  private MethodEntryRow findNode(Row selectedRow, Direction direction)
  {
    Row row = selectedRow;
    // Going Next from a MethodEntryRow that is its parent's last child, the loop climbs to the
    // first ancestor that has a next sibling, moves to that sibling and then descends. Reaching
    // the root means there is no further entry. Next from any other row skips the climb and
    // descends from the row itself.
    if (direction == Direction.PREVIOUS || row instanceof MethodEntryRow)
    {
      while (!(row instanceof RootExpandableRow) && getSibling(row, direction) == null)
        row = (Row)row.getParent();
      if (row instanceof RootExpandableRow)
        return null;
      row = getSibling(row, direction);
    }

    while (row instanceof ExpandableRow)
    {
      ExpandableRow expandableRow = (ExpandableRow)row;
      // A childless expandable row ends the search with null after an error line on stderr.
      if (expandableRow.getChildrenCount() == 0)
      {
        System.err.println("ERROR: expandable row has no children");
        return null;
      }
      // Next descends through first children and Previous through last children, so the nearest
      // entry in that direction is reached.
      row = getChild(expandableRow, direction);
    }

    // A leaf that is not a MethodEntryRow yields null.
    return row instanceof MethodEntryRow ? (MethodEntryRow)row : null;
  }

  private Row getSibling(Row row, Direction direction)
  {
    return switch (direction)
    {
      case NEXT -> (Row)row.getNextSibling();
      case PREVIOUS -> (Row)row.getPreviousSibling();
    };
  }

  private Row getChild(ExpandableRow row, Direction direction)
  {
    return switch (direction)
    {
      case NEXT -> (Row)row.getChildAt(0);
      case PREVIOUS -> (Row)row.getChildAt(row.getChildrenCount() - 1);
    };
  }

  protected TableCellRenderer createCellRenderer()
  {
    return new TreeTableCellRenderer()
    {
      protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable)
      {
        return new TreeTablePanel(CallTreeTable.this);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean unused, int row, int column)
      {
        // Passes false for hasFocus, so cells are always rendered as unfocused.
        return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
      }
    };
  }

  public long getRelativeTime(int row)
  {
    Row rowObject = getRowAt(row);
    // The reference time depends on the owner's display option; when no previous row exists,
    // getRowTime falls back to the first trace time.
    return switch (owner.getDisplayOptions().getTimeDisplay())
    {
      case RELATIVE_TO_FIRST_TRACE -> owner.getFirstTraceTime();
      case RELATIVE_TO_PREVIOUS_NODE -> getRowTime(getPreviousRow(rowObject));
      case RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE -> getRowTime(findPreviousRowOfSameType(rowObject));
    };
  }

  // Walks up to the nearest ancestor with a previous sibling, then descends into last children
  // until a row of the same class as the given row is found.
  private Row findPreviousRowOfSameType(Row row)
  {
    Row ancestor = row;
    Row previous;
    do
    {
      // Reaching the root before any previous sibling turns up means the row has no predecessor.
      if (ancestor instanceof RootExpandableRow)
        return null;
      previous = (Row)ancestor.getPreviousSibling();
      ancestor = (Row)ancestor.getParent();
    }
    while (previous == null);

    // If the previous sibling is an expandable row of another type, the loop moves to its last
    // child and repeats until the classes match. A non-expandable mismatch ends with null, and so
    // does a null last child.
    while (previous != null && row.getClass() != previous.getClass())
    {
      if (!(previous instanceof ExpandableRow))
      {
        System.err.println("ERROR: class mismatch, last available row type is " + previous.getClass() + ", looking for " + row.getClass());
        return null;
      }
      previous = getLastChild((ExpandableRow)previous);
    }

    return previous;
  }

  private long getRowTime(Row row)
  {
    if (row == null)
      return owner.getFirstTraceTime();
    if (row instanceof MethodEntryRow)
      return ((MethodEntryRow)row).getEntryTime();
    // With null and MethodEntryRow handled above, the row must be a MethodTraceRow, or the cast
    // throws.
    return ((MethodTraceRow)row).getTime();
  }

  private void createActions()
  {
    expandAction = new ExpandAction(this);
    collapseAction = new CollapseAction(this);
    collapseAllAction = new CollapseAllAction(this);

    nextAction = new SkipNextMethodTraceAction(this);
    previousAction = new SkipPreviousMethodTraceAction(this);

    MainFrame frame = (MainFrame)owner.getFrame();

    // Both actions take the frame and this table, which serves as the SourceLocation they read the
    // class, method and signature from.
    copyAction = new CopyAction(frame, this);
    jumpToSourceAction = new JumpToSourceAction(frame, this);
  }

  private void configureTable()
  {
    setShowGrid(false);
    // A zero preferred size hides the header.
    getTableHeader().setPreferredSize(new Dimension(0, 0));
    setIntercellSpacing(ZERO_SIZE);

    model = new SpanningTreeTableModel();
    setModel(model);

    timeRenderer = new TraceCountRenderer();
    extraRenderer = new TimeDeltaRenderer(this);
    treeRenderer = new MethodTraceRenderer(this);
    sortKeys = new SortKey[] { new SortKey(treeRenderer, 0) };

    // Columns 0 to 2 are read after setModel, so the model must supply at least three columns.
    TableColumnModel columnModel = getColumnModel();
    columnModel.getColumn(0).setCellRenderer(treeRenderer);
    TableColumn col1 = columnModel.getColumn(1);
    col1.setCellRenderer(timeRenderer);
    setColumnWidth(col1, timeRenderer.measureWidth());
    TableColumn col2 = columnModel.getColumn(2);
    col2.setCellRenderer(extraRenderer);
    setColumnWidth(col2, extraRenderer.measureWidth());

    // The row height comes from the tree renderer, so every column uses its measured height.
    setRowHeight(treeRenderer.measureHeight());
  }
}
