/*
 * A call-trace tree table with fixed tree, count and time columns, which moves the selection
 * between method rows and keeps its actions enabled to match recording state and selection.
 * selectNext, selectPrevious, the Alt+arrow keys and the next/previous enable checks all go
 * through findTarget, which walks the JIDE row tree from the selected row to the nearest leaf in
 * the requested direction. Each selection change calls updateActionStates, which ends by asking
 * the owning view to update its own controls. getRowValue gives a row's base timestamp, chosen by
 * the recorded data's relative-base setting.
 */
package com.zendeno.frontend.calltracer;

import com.app.ui.cells.QuickSearchRowRenderer;
import com.app.ui.cells.QuickSearchTreeTable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.data.session.SessionSettings;
import com.zendeno.frontend.chart.options.RelativeBase;
import com.zendeno.frontend.table.PanelInfo;
import com.zendeno.frontend.view.common.table.actions.CollapseAction;
import com.zendeno.frontend.view.common.table.actions.ExpandAction;
import com.zendeno.frontend.view.trace.calltracer.actions.CollapseRowAction;
import com.zendeno.frontend.view.trace.calltracer.actions.ExpandRowAction;
import com.zendeno.frontend.view.trace.calltracer.actions.NextAction;
import com.zendeno.frontend.view.trace.calltracer.actions.PreviousAction;
import com.zendeno.frontend.view.trace.calltracer.actions.RefreshAction;
import com.zendeno.frontend.view.trace.calltracer.rows.ClassNode;
import com.zendeno.frontend.view.trace.calltracer.rows.GroupRow;
import com.zendeno.frontend.view.trace.calltracer.rows.TraceRow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NavigableTreeTable extends QuickSearchTreeTable implements PanelInfo
{
	private static final Dimension ZERO_SIZE = new Dimension(0, 0);

	private CallTracerView context;

	private ExpandRowAction expandAction;
	private CollapseRowAction collapseAction;
	private RefreshAction refreshAction;
	private NextAction nextAction;
	private PreviousAction previousAction;
	private ExpandAction goToSourceAction;
	private CollapseAction showCallersAction;

	private SpanningTreeTableModel model;
	/**
	 * Only restoreState assigns this, from the restored state's index.
	 */
	private int scrollOffset;

	private MethodRowRenderer treeCellRenderer;
	private TraceCountRenderer countRenderer;
	private TimeDeltaRenderer timeRenderer;
	/**
	 * Holds just the tree renderer and is what getRenderers returns.
	 */
	private QuickSearchRowRenderer[] auxiliaryRenderers;

	/**
	 * context must be set before createActions reads its main frame, and the actions must exist
	 * before addListeners, because selection events call updateActionStates, which uses every
	 * action.
	 */
	public NavigableTreeTable(CallTracerView context)
	{
		this.context = context;

		createActions();
		setUpTable();
		addListeners();
	}

	/**
	 * Returns null unless the selected row is a TraceRow, resolved through its method id, or a
	 * ClassNode.
	 */
	public String getSelectedClassName()
	{
		Row row = getRowAt(getSelectedRow());
		if (row instanceof TraceRow) {
			return lookupMethod((TraceRow) row).getDeclaringClassInfo().getName();
		}
		else if (row instanceof ClassNode) {
			return ((ClassNode) row).getClassInfo().getName();
		}
		return null;
	}

	public String getSelectedMethodName()
	{
		Row row = getRowAt(getSelectedRow());
		if (row instanceof TraceRow) {
			return lookupMethod((TraceRow) row).getMethodName();
		}
		return null;
	}

	public String getSelectedMethodSignature()
	{
		Row row = getRowAt(getSelectedRow());
		if (row instanceof TraceRow) {
			return lookupMethod((TraceRow) row).getMethodSignature();
		}
		return null;
	}

	private MethodRef lookupMethod(TraceRow traceRow)
	{
		// The method id is boxed to a Long because findMethod takes a Long key.
		return context.getMainFrame().getMainPanel().findMethod(Long.valueOf(traceRow.getMethodId()));
	}

	public SessionSettings getItemType()
	{
		return context.getMainFrame().getSession();
	}

	protected QuickSearchRowRenderer[] getRenderers()
	{
		return auxiliaryRenderers;
	}

	protected boolean isAsync()
	{
		return true;
	}

	public int getScrollOffset()
	{
		return scrollOffset;
	}

	public CallTracerView getContext()
	{
		return context;
	}

	public ExpandRowAction getExpandAction()
	{
		return expandAction;
	}

	public CollapseRowAction getCollapseAction()
	{
		return collapseAction;
	}

	public RefreshAction getRefreshAction()
	{
		return refreshAction;
	}

	public NextAction getNextAction()
	{
		return nextAction;
	}

	public PreviousAction getPreviousAction()
	{
		return previousAction;
	}

	public ExpandAction getGoToSourceAction()
	{
		return goToSourceAction;
	}

	public CollapseAction getShowCallersAction()
	{
		return showCallersAction;
	}

	/**
	 * Rows are replaced before the selection is set so the saved row refers to the restored rows,
	 * and action states are recomputed last against that selection.
	 */
	public void restoreState(HiddenElementState state)
	{
		deactivate();
		model.setOriginalRows(state.getElements());
		setSelectedRow(state.getRow());
		scrollOffset = state.getIndex();
		updateActionStates();
	}

	private void createActions()
	{
		expandAction = new ExpandRowAction(this);
		collapseAction = new CollapseRowAction(this);
		refreshAction = new RefreshAction(this);
		nextAction = new NextAction(this);
		previousAction = new PreviousAction(this);

		MainFrame mainFrame = context.getMainFrame();
		goToSourceAction = new ExpandAction(mainFrame, this);
		showCallersAction = new CollapseAction(mainFrame, this);
	}

	private void setUpTable()
	{
		setShowGrid(false);

		JTableHeader header = getTableHeader();
		// A zero preferred size keeps the header from taking any height.
		header.setPreferredSize(new Dimension(0, 0));

		setIntercellSpacing(ZERO_SIZE);

		model = new SpanningTreeTableModel();
		setModel(model);

		countRenderer = new TraceCountRenderer();
		timeRenderer = new TimeDeltaRenderer(this);

		treeCellRenderer = new MethodRowRenderer(this);
		auxiliaryRenderers = new QuickSearchRowRenderer[] { treeCellRenderer };

		TableColumnModel columnModel = getColumnModel();

		columnModel.getColumn(0).setCellRenderer(treeCellRenderer);

		TableColumn column = columnModel.getColumn(1);
		column.setCellRenderer(countRenderer);
		// Equal width, minimum and maximum lock the count and time columns at their prototype
		// widths, leaving any extra width to the tree column.
		setColumnWidth(column, countRenderer.getPrototypeWidth());

		column = columnModel.getColumn(2);
		column.setCellRenderer(timeRenderer);
		setColumnWidth(column, timeRenderer.getPrototypeWidth());

		// All rows take the tree renderer's prototype height.
		setRowHeight(treeCellRenderer.getPrototypeHeight());
	}

	private void setColumnWidth(TableColumn column, int width)
	{
		column.setWidth(width);
		column.setMaxWidth(width);
		column.setMinWidth(width);
	}

	private void addListeners()
	{
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				updateActionStates();
			}
		});

		// keeps the column selection on the tree column
		getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				// Resetting the interval fires this listener again, but column 0 is then selected,
				// so the nesting stops after one step.
				if (getSelectedColumn() != 0) {
					getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		});

		// Alt+Down and Alt+Up jump to the next or previous method row
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event)
			{
				// The modifiers must equal ALT_MASK exactly, so Alt combined with Shift or Ctrl is
				// ignored; consuming the event stops the table's normal one-row arrow-key move.
				if (event.getKeyCode() == KeyEvent.VK_DOWN && event.getModifiers() == KeyEvent.ALT_MASK) {
					navigate(NavigableTreeTable.this, Direction.NEXT);
					event.consume();
				}
				else if (event.getKeyCode() == KeyEvent.VK_UP && event.getModifiers() == KeyEvent.ALT_MASK) {
					navigate(NavigableTreeTable.this, Direction.PREVIOUS);
					event.consume();
				}
			}
		});
	}

	public void clearModelRows()
	{
		model.setOriginalRows(null);
	}

	public SpanningTreeTableModel getSpanningModel()
	{
		return model;
	}

	public int getDefaultSelectedColumn()
	{
		return 1;
	}

	/**
	 * Expand, collapse, next and previous need recording plus a selected row, and next/previous
	 * also need a target row found in that direction; go-to-source and show-callers need recording
	 * and a TraceRow or ClassNode selection.
	 */
	public void updateActionStates()
	{
		boolean recording = context.isRecording();
		boolean hasSelection = getSelectedRow() > -1;

		expandAction.setEnabled(recording && hasSelection);
		collapseAction.setEnabled(recording && hasSelection);

		refreshAction.setEnabled(recording);

		nextAction.setEnabled(recording && hasSelection && canMove(Direction.NEXT));
		previousAction.setEnabled(recording && hasSelection && canMove(Direction.PREVIOUS));

		Row row = getRowAt(getSelectedRow());
		boolean methodSelected = row instanceof TraceRow || row instanceof ClassNode;

		goToSourceAction.setEnabled(recording && methodSelected);
		showCallersAction.setEnabled(recording && methodSelected);

		context.updateControlStates();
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
		// If no method row lies in that direction the selection stays as it is.
		TraceRow adjacentTraceRow = findTarget(direction);
		if (adjacentTraceRow != null) {
			setSelectedRow(adjacentTraceRow);
		}
	}

	/**
	 * Runs the full tree walk, so every updateActionStates call searches both directions once.
	 */
	private boolean canMove(Direction direction)
	{
		return findTarget(direction) != null;
	}

	private TraceRow findTarget(Direction direction)
	{
		Row row = getRowAt(getSelectedRow());
		return findNeighborMethodRow(row, direction);
	}

	public TraceRow findMethodRow(Row startNode)
	{
		return findNeighborMethodRow(startNode, Direction.NEXT);
	}

	// climbs until a sibling exists in the given direction, then descends to the nearest leaf
	private TraceRow findNeighborMethodRow(Row row, Direction direction)
	{
		while (!(row instanceof RootExpandableRow)) {
			Row neighbor = getAdjacentSibling(row, direction);
			if (neighbor != null) {
				break;
			}
			row = (Row) row.getParent();
		}

		if (row instanceof RootExpandableRow) {
			return null;
		}

		Row neighbor = getAdjacentSibling(row, direction);

		while (neighbor instanceof ExpandableRow) {
			ExpandableRow expandableRow = (ExpandableRow) neighbor;
			if (expandableRow.getChildrenCount() == 0) {
				System.err.println("ERROR: expandable row has no children");
				return null;
			}
			neighbor = getAdjacentChild(expandableRow, direction);
		}

		return (TraceRow) neighbor;
	}

	private Row getAdjacentSibling(Row row, Direction direction)
	{
		switch (direction) {
		case NEXT:
			return (Row) row.getNextSibling();
		case PREVIOUS:
			return (Row) row.getPreviousSibling();
		}
		// Reached only for a Direction value not listed above; the throw also satisfies the
		// compiler, since the switch has no default.
		throw new RuntimeException(direction.toString());
	}

	private Row getAdjacentChild(ExpandableRow expandableRow, Direction direction)
	{
		switch (direction) {
		case NEXT:
			return (Row) expandableRow.getChildAt(0);
		case PREVIOUS:
			// PREVIOUS descends through last children so the walk lands on the leaf closest to the
			// starting row.
			return (Row) expandableRow.getChildAt(expandableRow.getChildrenCount() - 1);
		}
		throw new RuntimeException(direction.toString());
	}

	protected TableCellRenderer createCellRenderer()
	{
		return new TreeTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)
			{
				// hasFocus is always passed as false, so the renderer never draws a focused-cell
				// look.
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		};
	}

	/**
	 * relativeToFirstTrace gives the view's start time; the other two modes take the timestamp of
	 * an earlier row, falling back to the start time when getRowId receives null.
	 */
	public long getRowValue(int selectedRow)
	{
		Row currentRow = getRowAt(selectedRow);
		RelativeBase relativeBase = context.getRecordedData().getRelativeBase();
		switch (relativeBase) {
		case relativeToFirstTrace:
			return context.getStartTime();
		case relativeToPreviousNode:
			return getRowId(getPreviousRow(currentRow));
		case relativeToPreviousNodeSameType:
			return getRowId(findPreviousRowOfSameType(currentRow));
		}
		throw new RuntimeException(relativeBase.toString());
	}

	// finds the nearest earlier sibling up the tree, then descends into last children until the row class matches
	private Row findPreviousRowOfSameType(Row currentRow)
	{
		Row node = currentRow;
		Row row = null;
		while (true) {
			if (node instanceof RootExpandableRow) {
				return null;
			}
			row = (Row) node.getPreviousSibling();
			// node moves to the parent on every pass, so the root check at the top of the next
			// pass ends the search once no earlier sibling exists at any level.
			node = (Row) node.getParent();
			if (row != null) {
				break;
			}
		}
		while (row != null && currentRow.getClass() != row.getClass()) {
			if (row instanceof ExpandableRow) {
				row = getLastChild((ExpandableRow) row);
			}
			else {
				System.err.println("ERROR: class mismatch, last available row type is " + row.getClass()
						+ ", looking for " + currentRow.getClass());
				return null;
			}
		}
		return row;
	}

	/**
	 * A null row maps to the start time, so a row with no earlier row is measured from the start;
	 * any row that is not a TraceRow is cast to GroupRow.
	 */
	private long getRowId(Row row)
	{
		if (row == null) {
			return context.getStartTime();
		}
		if (row instanceof TraceRow) {
			return ((TraceRow) row).getTimestamp();
		}
		else {
			return ((GroupRow) row).getTimestamp();
		}
	}

	/**
	 * Called by the Alt+arrow key listener to move the given table's selection.
	 */
	static void navigate(NavigableTreeTable navigableTreeTable, Direction direction)
	{
		navigableTreeTable.moveSelection(direction);
	}

	enum Direction
	{
		NEXT,

		PREVIOUS
	}
}
