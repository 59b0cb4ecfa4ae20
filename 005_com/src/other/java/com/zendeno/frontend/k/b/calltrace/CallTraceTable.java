/*
 * Tree table that lists call traces in three fixed columns (method, trace count and time delta)
 * and moves the selection between method rows. Its actions are created once in the constructor,
 * and updateActionStates enables or disables them on every row selection change, which also
 * refreshes the owner's detail panel. Navigation walks the row tree through siblings and parents
 * to the nearest TraceMethodRow leaf in a given direction. getReferenceTime picks the start time
 * that deltas are measured against, according to the session's time display mode.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.welneria.framework.gui.grid.table.IndentedTreePanel;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.frontend.treetable.actions.CollapseAction;
import com.zendeno.frontend.treetable.actions.CollapseAllAction;
import com.zendeno.frontend.treetable.actions.ExpandAction;
import com.zendeno.frontend.treetable.actions.NextMethodTraceAction;
import com.zendeno.frontend.treetable.actions.PreviousMethodTraceAction;
import com.zendeno.frontend.views.cpu.calltrace.rows.TraceBaseRow;
import com.zendeno.frontend.views.cpu.calltrace.rows.TraceClassRow;
import com.zendeno.frontend.views.cpu.calltrace.rows.TraceMethodRow;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.display.units.TimeDisplayMode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CallTraceTable extends QuickSearchTreeTable implements ColumnDataSource {

	/**
	 * Shared zero spacing, so adjacent cells are drawn with no gap between them.
	 */
	private static final Dimension EMPTY_SPACING = new Dimension(0, 0);

	private CallTraceView owner;

	private ExpandAction expandAction;

	private CollapseAction collapseAction;

	private CollapseAllAction collapseAllAction;

	private NextMethodTraceAction nextAction;

	private PreviousMethodTraceAction previousAction;

	private ShowSourceAction showSourceAction;

	private ShowBytecodeAction showBytecodeAction;

	private CellSpanTreeTableModel model;

	/**
	 * Set only by restoreSelection and exposed through getRestoredIndex. The table itself does not
	 * act on it.
	 */
	private int restoredIndex;

	private MethodTableCellRenderer methodRenderer;

	private TraceCountRenderer countRenderer;

	private TimeDeltaRenderer timeRenderer;

	/**
	 * Quick search covers only column 0, using the text of the method renderer.
	 */
	private SearchColumn[] searchColumns;

	/**
	 * The order is required: the actions must exist before any listener calls updateActionStates,
	 * and the model and renderers from configureTable must exist before the listeners are added.
	 */
	public CallTraceTable(CallTraceView owner) {
		this.owner = owner;
		createActions();
		configureTable();
		setupListeners();
	}

	/**
	 * Class name of the selected method row's method or of the selected class row's class. Any
	 * other row type gives null.
	 */
	@Override
	public String getKey() {
		Row row = getRowAt(getSelectedRow());
		if (row instanceof TraceMethodRow)
			return findMethod((TraceMethodRow) row).getClassInfo().getName();
		else if (row instanceof TraceClassRow)
			return ((TraceClassRow) row).getClassInfo().getName();
		else
			return null;
	}

	/**
	 * Method name, only for a selected method row.
	 */
	@Override
	public String getDisplayName() {
		Row row = getRowAt(getSelectedRow());
		if (row instanceof TraceMethodRow)
			return findMethod((TraceMethodRow) row).getMethodName();
		else
			return null;
	}

	/**
	 * Method signature, only for a selected method row.
	 */
	@Override
	public String getTooltip() {
		Row row = getRowAt(getSelectedRow());
		if (row instanceof TraceMethodRow)
			return findMethod((TraceMethodRow) row).getMethodSignature();
		else
			return null;
	}

	/**
	 * Looks up the row's method id in the method catalog of the owner's context.
	 */
	private MethodDescriptor2 findMethod(TraceMethodRow r) {
		return ((FrontendContext) owner.getContext()).getMethodCatalog().findMethod(r.getMethodId());
	}

	@Override
	public SessionConfig2 getSessionConfig() {
		return ((FrontendContext) owner.getContext()).getSessionConf();
	}

	@Override
	protected SearchColumn[] getSearchColumns() {
		return searchColumns;
	}

	/**
	 * Search runs asynchronously, which is why restoreSelection cancels any running search before
	 * it swaps the rows.
	 */
	@Override
	protected boolean isAsyncSearch() {
		return true;
	}

	public int getRestoredIndex() {
		return restoredIndex;
	}

	public CallTraceView getOwner() {
		return owner;
	}

	public ExpandAction getExpandAction() {
		return expandAction;
	}

	public CollapseAction getCollapseAction() {
		return collapseAction;
	}

	public CollapseAllAction getCollapseAllAction() {
		return collapseAllAction;
	}

	public NextMethodTraceAction getNextAction() {
		return nextAction;
	}

	public PreviousMethodTraceAction getPreviousAction() {
		return previousAction;
	}

	public ShowSourceAction getShowSourceAction() {
		return showSourceAction;
	}

	public ShowBytecodeAction getShowBytecodeAction() {
		return showBytecodeAction;
	}

	/**
	 * Cancels the search first so that it does not act on the replaced rows. It then installs the
	 * saved rows, reselects the saved row, stores the index and recomputes the action states
	 * against the new selection.
	 */
	public void restoreSelection(CallTraceSelection selection) {
		cancelSearch();
		model.setOriginalRows(selection.getRows());
		setSelectedRow(selection.getSelectedRow());
		restoredIndex = selection.getSelectedIndex();
		updateActionStates();
	}

	private void createActions() {
		expandAction = new ExpandAction(this);
		collapseAction = new CollapseAction(this);
		collapseAllAction = new CollapseAllAction(this);
		nextAction = new NextMethodTraceAction(this);
		previousAction = new PreviousMethodTraceAction(this);
		FrontendContext ctx = (FrontendContext) owner.getContext();
		showSourceAction = new ShowSourceAction(ctx, this);
		showBytecodeAction = new ShowBytecodeAction(ctx, this);
	}

	private void configureTable() {
		setShowGrid(false);
		// A zero-size header hides the column titles.
		getTableHeader().setPreferredSize(new Dimension(0, 0));
		setIntercellSpacing(EMPTY_SPACING);

		model = new CellSpanTreeTableModel();
		// The model must be set before the column model is read below, because columns 0 to 2 come
		// from it.
		setModel(model);

		countRenderer = new TraceCountRenderer();
		timeRenderer = new TimeDeltaRenderer(this);
		methodRenderer = new MethodTableCellRenderer(this);
		searchColumns = new SearchColumn[] { new SearchColumn(methodRenderer, 0) };

		TableColumnModel tableColumnModel = getColumnModel();
		tableColumnModel.getColumn(0).setCellRenderer(methodRenderer);
		TableColumn col = tableColumnModel.getColumn(1);
		col.setCellRenderer(countRenderer);
		// Setting the current, minimum and maximum widths to the renderer's icon space pins the
		// count and time columns so they cannot be resized.
		setFixedWidth(col, countRenderer.getIconSpace());

		col = tableColumnModel.getColumn(2);
		col.setCellRenderer(timeRenderer);
		setFixedWidth(col, timeRenderer.getIconSpace());
		// Every row takes its height from the method renderer.
		setRowHeight(methodRenderer.getPreferredHeight());
	}

	private void setFixedWidth(TableColumn col, int w) {
		col.setWidth(w);
		col.setMaxWidth(w);
		col.setMinWidth(w);
	}

	private void setupListeners() {
		getSelectionModel().addListSelectionListener(event -> updateActionStates());
		// Resets any column selection to column 0, so that only the method column appears as the
		// selected cell.
		getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				if (getSelectedColumn() != 0)
					getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
			}

		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Alt+Down and Alt+Up jump to the next or previous method row. The event is
				// consumed so the table's own arrow-key handling does not move the selection
				// again.
				if (e.getKeyCode() == KeyEvent.VK_DOWN && (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
					moveSelection(SearchDirection.NEXT);
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_UP && (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
					moveSelection(SearchDirection.PREVIOUS);
					e.consume();
				}
			}

		});
	}

	public void clearRows() {
		// Null empties the model.
		model.setOriginalRows(null);
	}

	public CellSpanTreeTableModel getModel3() {
		return model;
	}

	public int getVisibleRowCount() {
		return 1;
	}

	/**
	 * Every action stays disabled while the owner's split pane is not enabled. Next needs only a
	 * reachable method row (with no selection the search starts at row 0). Previous also needs a
	 * selected row. Source and bytecode need a method or class row. The method ends by refreshing
	 * the owner's detail panel.
	 */
	public void updateActionStates() {
		boolean enabled = owner.isSplitPaneEnabled();
		boolean isRowSelected = getSelectedRow() > -1;
		expandAction.setEnabled(enabled && isRowSelected);
		collapseAction.setEnabled(enabled && isRowSelected);
		collapseAllAction.setEnabled(enabled);
		nextAction.setEnabled(enabled && canMove(SearchDirection.NEXT));
		previousAction.setEnabled(enabled && isRowSelected && canMove(SearchDirection.PREVIOUS));
		Row row = getRowAt(getSelectedRow());
		// isRowSelected is reused here to mean that a method or class row is selected.
		isRowSelected = (row instanceof TraceMethodRow) || (row instanceof TraceClassRow);
		showSourceAction.setEnabled(enabled && isRowSelected);
		showBytecodeAction.setEnabled(enabled && isRowSelected);
		owner.updateDetailPanel();
	}

	public void refreshRows() {
		model.fireTableDataChanged();
	}

	public void selectNext() {
		moveSelection(SearchDirection.NEXT);
	}

	public void selectPrevious() {
		moveSelection(SearchDirection.PREVIOUS);
	}

	private void moveSelection(SearchDirection direction) {
		TraceMethodRow row = findAdjacentMethod(direction);
		if (row != null)
			setSelectedRow(row);
	}

	private boolean canMove(SearchDirection direction) {
		return findAdjacentMethod(direction) != null;
	}

	/**
	 * With no selection the search starts from row 0 when rows exist, and an empty table gives
	 * null.
	 */
	private TraceMethodRow findAdjacentMethod(SearchDirection direction) {
		Row row;
		int index = getSelectedRow();
		if (index < 0) {
			if (getRowCount() > 0)
				index = 0;
			else
				return null;
		}
		row = getRowAt(index);
		return findTraceMethodRow(row, direction);
	}

	/**
	 * For an expandable row this is its first method leaf. For a method row it is the following
	 * method row, not the row itself, because the climb phase runs first.
	 */
	public TraceMethodRow getNodeAt(Row row) {
		return findTraceMethodRow(row, SearchDirection.NEXT);
	}

	/**
	 * Phase one runs when moving backward or when starting on a method row. It climbs until the
	 * row or an ancestor has a sibling in that direction and steps to that sibling; reaching the
	 * root means there is no such row. Phase two descends into the first child (NEXT) or last
	 * child (PREVIOUS) until it reaches a row that is not expandable. Example: from the last
	 * method under group G1, NEXT climbs to G1, steps to G2 and descends to G2's first leaf.
	 */
	private TraceMethodRow findTraceMethodRow(Row r, SearchDirection direction) {
		if ((direction == SearchDirection.PREVIOUS) || (r instanceof TraceMethodRow)) {
			while (!(r instanceof RootExpandableRow)) {
				Row sibling = findSibling(r, direction);
				if (sibling != null) {
					r = sibling;
					break;
				}
				r = (Row) r.getParent();
			}
			if (r instanceof RootExpandableRow)
				return null;
		}
		while (r instanceof ExpandableRow) {
			int cc = ((ExpandableRow) r).getChildrenCount();
			// An expandable row with no children stops the search, logs to stderr and gives null.
			if (cc > 0)
				r = getChildRow((ExpandableRow) r, direction);
			else {
				System.err.println("ERROR: expandable row has no children");
				return null;
			}
		}
		// A leaf that is not a method row gives null.
		if (r instanceof TraceMethodRow)
			return (TraceMethodRow) r;
		return null;
	}

	private Row findSibling(Row r, SearchDirection direction) {
		switch (direction) {
		case NEXT:
			return (Row) r.getNextSibling();
		case PREVIOUS:
			return (Row) r.getPreviousSibling();
		default:
			// Any direction other than NEXT or PREVIOUS throws.
			throw new RuntimeException(direction.toString());
		}
	}

	private Row getChildRow(ExpandableRow r, SearchDirection direction) {
		switch (direction) {
		case NEXT:
			return (Row) r.getChildAt(0);
		case PREVIOUS:
			return (Row) r.getChildAt(r.getChildrenCount() - 1);
		default:
			// Any direction other than NEXT or PREVIOUS throws.
			throw new RuntimeException(direction.toString());
		}
	}

	/**
	 * Tree cells are wrapped in an IndentedTreePanel bound to this table, and hasFocus is forced
	 * to false.
	 */
	protected TableCellRenderer createCellRenderer() {
		return new TreeTableCellRenderer() {

			protected TreeExpandablePanel createTreeExpandablePanel(
					TreeTable treeTable) {
				return new IndentedTreePanel(CallTraceTable.this);
			}

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// cells are painted without a focus border
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		};
	}

	/**
	 * Time the delta of a row is measured from, chosen by the session's display mode: the owner's
	 * base time, the start of the previous row, or the start of the nearest earlier row of the
	 * same class. A row with no predecessor falls back to the base time through getStartTime. Any
	 * other mode throws.
	 */
	public long getReferenceTime(int row) {
		Row r = getRowAt(row);
		TimeDisplayMode mode = owner.getCurrentSession().getTimeDisplayMode();
		switch (mode) {
		case RELATIVE_TO_FIRST_TRACE:
			return owner.getBaseTime();
		case RELATIVE_TO_PREVIOUS_NODE:
			return getStartTime(getPreviousRow(r));
		case RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE:
			return getStartTime(findPreviousOfSameType(r));
		default:
			throw new RuntimeException(mode.toString());
		}
	}

	/**
	 * Climbs from the row until the row or an ancestor has a previous sibling, and returns null at
	 * the root. It then descends through last children of that sibling until it finds a row whose
	 * class is exactly the class of the starting row. Example: for a method row that is first in
	 * its group, the climb reaches the previous group, and that group's last child is checked
	 * next.
	 */
	private Row findPreviousOfSameType(Row row) {
		Row current = row;
		Row previous;
		do {
			if (current instanceof RootExpandableRow)
				return null;
			previous = (Row) current.getPreviousSibling();
			current = (Row) current.getParent();
		} while (previous == null);
		while (true) {
			if (previous == null)
				return null;
			if (row.getClass() == previous.getClass())
				return previous;
			// Reaching a non-expandable row of another class ends the search with an error message
			// and null.
			if (!(previous instanceof ExpandableRow)) {
				System.err.println("ERROR: class mismatch, last available row type is " + previous.getClass() + ", looking for " + row.getClass());
				return null;
			}
			previous = getLastChild((ExpandableRow) previous);
		}
	}

	/**
	 * Null means there is no predecessor, so the owner's base time is used. Method rows give
	 * getTime, and every other row is cast to TraceBaseRow for getStartTime.
	 */
	private long getStartTime(Row row) {
		if (row == null)
			return owner.getBaseTime();
		else if (row instanceof TraceMethodRow)
			return ((TraceMethodRow) row).getTime();
		else
			return ((TraceBaseRow) row).getStartTime();
	}
}
