/*
 * Adds a tree-structured table beside the flat table inherited from AbstractTableView, and most
 * overrides act on the tree table only while isTreeTableMode reports that its card is showing.
 * initTable builds the tree table, a span model wrapping the subclass's createModel2 result, the
 * scroll pane, a filtering selection model and the optional total line; initLayout and
 * installListeners register these only when such a model exists. refreshRows rebuilds the row tree
 * from the wrapped model's visible rows. It keeps expansion, selection, highlight and scroll
 * position by saving row paths first and mapping them back onto the new row objects afterwards.
 * The tree can also be written out as XML or as HTML table rows.
 */
package com.zendeno.frontend.grid;

import com.welneria.framework.gui.ScrollPaneStyler;
import com.welneria.framework.gui.TableScrollPane;
import com.welneria.framework.gui.TaskMonitor;
import com.welneria.framework.gui.hover.HoverSupport;
import com.welneria.framework.gui.tree.RowPath;
import com.welneria.framework.gui.treetable.HitTestTable;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.export.ViewModel;
import com.zendeno.frontend.windows.export.tooltip.Tooltip;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class AbstractTreeTablePanel<F extends FrontendWindow, T, M extends ColumnTableModel<T>> extends AbstractTableView<F, T, M> {
	public static final String TREE_TABLE_NAME = "treeTable";
	/**
	 * isTreeTableMode compares the current card name with this key, so the card added in
	 * initLayout must use the same string.
	 */
	public static final String TREE_TABLE_LAYOUT_KEY = TREE_TABLE_NAME;
	public static final String INDENT = "  ";
	/**
	 * Stays null when createModel2 returns null, which is why several methods check it before use.
	 */
	private TreeTable table2;
	private TableScrollPane scrollPane;
	private SpanTreeTableModel<M> model2;
	/**
	 * Built only when hasTotalLineTable is true; it is then shown as the scroll pane's column
	 * footer.
	 */
	private SpanGridTable totalLineTable2;

	public AbstractTreeTablePanel(ViewContext<F> viewContext) {
		super(viewContext);
	}

	public AbstractTreeTablePanel(ViewContext<F> viewContext, ViewModel<F> viewModel) {
		super(viewContext, viewModel);
	}

	@Override
	public void initQuickSearch() {
		if (isTreeTableMode()) {
			table2.startQuickSearch();
		} else {
			super.initQuickSearch();
		}
	}

	@Override
	public void refreshTable() {
		super.refreshTable();
		if (table2 != null) {
			updateColumnHeaders(table2, model2.getWrappedModel());
		}
	}

	@Override
	public void refreshLater() {
		super.refreshLater();
		if (table2 != null) {
			// Runs later on the event dispatch thread, and only when a tree table was built.
			SwingUtilities.invokeLater(() -> getTableModel().setSourceRows(null));
		}
	}

	public SpanTreeTableModel<M> getModel2() {
		return model2;
	}

	public TreeTable getTable2() {
		return table2;
	}

	/**
	 * Passing null rows makes refreshRows try to sort by column id and fall back to resetting the
	 * source rows. The result is true only when the tree model wraps the same model object as the
	 * flat table.
	 */
	public boolean updateTableState(int id, boolean expand) {
		if (table2 != null) {
			refreshRows(null, id, expand);
			table2.getTableHeader().repaint();
		}
		return getModel2() != null && getModel2().getWrappedModel() == getTableModel();
	}

	/**
	 * Walks the visible rows top-down and skips non-data rows before the ExpandableRow cast. Paths
	 * are stored instead of indices because the rows are rebuilt before the paths are used again.
	 * Requires table2 to be built.
	 */
	public RowPath[] getExpandedRows() {
		List<RowPath> paths = new ArrayList<>();
		int rowCount2 = table2.getRowCount();
		for (int row = 0; row < rowCount2; row++) {
			if (!model2.isNonDataRow(row)) {
				final ExpandableRow rowAt = (ExpandableRow) table2.getRowAt(row);
				if (rowAt.isExpanded()) {
					paths.add(RowPath.of(rowAt));
				}
			}
		}
		return paths.toArray(new RowPath[0]);
	}

	/**
	 * Each path is first mapped onto the current row objects. Because resolveRow stops at the
	 * first missing step, the deepest row that still exists is the one expanded.
	 */
	public void expandRows(RowPath[] expandedRows) {
		for (RowPath expandedRow : expandedRows) {
			final RowPath resolved = resolveRow(expandedRow);
			final int rowIndex = table2.getRowIndex(resolved.getLastRow());
			table2.expandRow(rowIndex, true);
		}
	}

	/**
	 * Selected rows, anchor and lead are stored as paths so they survive a rebuild. An anchor or
	 * lead of -1 becomes null through getPathAt.
	 */
	public SelectionState saveSelection() {
		int[] selectedRows = table2.getSelectedRows();
		RowPath[] rowIds = new RowPath[selectedRows.length];
		ListSelectionModel selectionModel = table2.getSelectionModel();
		Arrays.setAll(rowIds, i -> {
			int selectedRow = selectedRows[i];
			return RowPath.of((ExpandableRow) table2.getRowAt(selectedRow));
		});
		return new SelectionState(rowIds, getPathAt(selectionModel.getAnchorSelectionIndex()), getPathAt(selectionModel.getLeadSelectionIndex()));
	}

	@Override
	public int getSelectedRowCount2() {
		if (isTreeTableMode()) {
			return table2.getSelectedRowCount();
		}
		return super.getSelectedRowCount2();
	}

	@Override
	public void updateLastRow() {
		if (isTreeTableMode()) {
			// Signals a change to the first cell of the last row so it repaints, for example row
			// 11 when there are 12 rows.
			model2.fireTableCellUpdated(model2.getRowCount() - 1, 0);
		} else {
			super.updateLastRow();
		}
	}

	@Override
	public void setAutoscroll(boolean autoscroll) {
		if (isTreeTableMode()) {
			table2.setAutoscrolls(autoscroll);
		} else {
			super.setAutoscroll(autoscroll);
		}
	}

	@Override
	protected void selectRow(int id) {
		if (isTreeTableMode()) {
			table2.getSelectionModel().setSelectionInterval(id, id);
		} else {
			super.selectRow(id);
		}
	}

	@Override
	protected void stopCellEditing2() {
		super.stopCellEditing2();
		if (table2 != null) {
			if (table2.isEditing()) {
				table2.getCellEditor().stopCellEditing();
			}
		}
	}

	/**
	 * A negative index means there is no anchor or lead, and it maps to a null path.
	 */
	private RowPath getPathAt(int index) {
		if (index < 0) {
			return null;
		}
		final ExpandableRow rowAt = (ExpandableRow) table2.getRowAt(index);
		return RowPath.of(rowAt);
	}

	/**
	 * Returns true when at least one stored path still matches a current row. Paths with no match
	 * give -1 and are skipped, so a rebuilt model may restore only part of the selection.
	 */
	public boolean restoreSelection(SelectionState selectionState) {
		boolean selected = false;
		table2.clearSelection();
		ListSelectionModel selectionModel = table2.getSelectionModel();
		selectionModel.setAnchorSelectionIndex(getRowIndexOf(selectionState.getAnchorPath()));
		final int leadSelectionId = getRowIndexOf(selectionState.getLeadPath());
		if (table2.isRowSelected(leadSelectionId)) {
			selectionModel.setLeadSelectionIndex(leadSelectionId);
		}
		final RowPath[] rowIds = selectionState.getSelectedPaths();
		for (RowPath rowId : rowIds) {
			int selectionId = getRowIndexOf(rowId);
			if (selectionId > -1) {
				selected = true;
				selectionModel.addSelectionInterval(selectionId, selectionId);
			}
		}
		return selected;
	}

	/**
	 * A null path gives -1, which restoreSelection treats as "not found".
	 */
	private int getRowIndexOf(RowPath rowId) {
		if (rowId == null) {
			return -1;
		}
		final RowPath resolved = resolveRow(rowId);
		return table2.getRowIndex(resolved.getLastRow());
	}

	protected abstract M createModel2();

	/**
	 * Copies the sort column and direction from the model the tree table currently wraps, and sets
	 * them before the rows are handed over.
	 */
	protected void configureModel(M treeTableModel, List<? extends T> rows) {
		ColumnTableModel<T> tableModel = getModel2().getWrappedModel();
		treeTableModel.setSortColumn(tableModel.getSortColumn());
		treeTableModel.setSortAscending(tableModel.isSortAscending());
		treeTableModel.setSourceRows(rows);
	}

	@Override
	protected void initTable() {
		super.initTable();
		final M tableModel2 = createModel2();
		// Without a model no tree table, scroll pane or total line is built; model2 stays null and
		// later setup steps skip the tree.
		if (tableModel2 == null) {
			return;
		}
		model2 = createSpanModel(tableModel2);
		table2 = new TreeTable(this);
		table2.setName(TREE_TABLE_NAME);
		scrollPane = new TableScrollPane(table2);
		final boolean fitToWidth = isFitToWidth();
		// Fit-to-width stretches the columns to the viewport. Otherwise auto-resize is turned off
		// and horizontal scrolling support is installed.
		if (fitToWidth) {
			scrollPane.setFitToWidth(true);
		} else {
			table2.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			TableScrollSupport.install(table2, scrollPane);
		}
		ScrollPaneStyler.apply(scrollPane);
		// Rejects selections that touch rows which cannot be selected
		ListSelectionModel selectionModel2 = new DefaultListSelectionModel() {
			@Override
			public void setSelectionInterval(int index0, int index1) {
				if (isSelectableRow(index0) && isSelectableRow(index1)) {
					super.setSelectionInterval(index0, index1);
				}
			}
		};
		table2.setSelectionModel(selectionModel2);
		// The same instance is shared by the column model, so the row filter below applies to
		// both.
		table2.getColumnModel().setSelectionModel(selectionModel2);
		if (isMultiSelect()) {
			table2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// The header is configured from the wrapped model before the span model is installed on
		// the table.
		setupHeader(table2, model2.getWrappedModel());
		table2.setModel(model2);
		table2.getSelectionModel().addListSelectionListener(createSelectionListener());
		if (hasTotalLineTable()) {
			totalLineTable2 = new SpanGridTable(this, table2);
			scrollPane.setColumnFooterView(totalLineTable2.createPanel());
		}
	}

	@Override
	protected boolean isSelectableRow(int row) {
		if (isTreeTableMode()) {
			// In tree mode, non-data rows cannot be selected. The custom selection model checks
			// only the two ends of an interval, so setSelectionInterval(3, 5) is dropped when row
			// 3 or row 5 is a non-data row, but rows 4 in between are not checked.
			return !model2.isNonDataRow(row);
		}
		return super.isSelectableRow(row);
	}

	@Override
	protected void resetLayout() {
		super.resetLayout();
		if (table2 != null) {
			table2.setRowHeight(getRowHeight());
		}
	}

	@Override
	protected void updateDetail() {
		// While the tree table reports it is adjusting, the detail update is skipped.
		if (isTreeTableMode() && table2.isAdjusting()) {
			return;
		}
		super.updateDetail();
	}

	protected SpanTreeTableModel<M> createSpanModel(M tableModel2) {
		return new SpanTreeTableModel<>(tableModel2);
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		if (model2 != null) {
			// The tree card is registered, but the "table" card is shown, so the flat table is
			// visible at first.
			getCardPanel().add(scrollPane, TREE_TABLE_LAYOUT_KEY);
			showCard("table");
		}
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		if (model2 != null) {
			HoverSupport.install(table2, this::hitTestPoint);
			installMouseListeners(table2, scrollPane);
		}
	}

	@Override
	public void refreshTotals() {
		super.refreshTotals();
		final SpanTreeTableModel<M> tableModel2 = getModel2();
		// When the tree wraps a different model from the flat table, that model's columns are
		// rebuilt on table2. Every TreeRow is then refreshed, in order.
		if (tableModel2 != null && tableModel2.getWrappedModel() != getTableModel()) {
			tableModel2.getWrappedModel().rebuildColumnModel(table2);
		}
		if (table2 != null) {
			int rowCount2 = table2.getModel().getRowCount();
			for (int i = 0; i < rowCount2; i++) {
				final Row rowAt = table2.getRowAt(i);
				if (rowAt instanceof TreeRow) {
					((TreeRow) rowAt).refresh();
				}
			}
		}
	}

	protected boolean isModelEmpty() {
		return ((AbstractTableModel) (isTreeTableMode() ? getModel2() : getTableModel())).getRowCount() == 0;
	}

	protected void refreshRows(List<? extends T> rows, int id) {
		refreshRows(rows, id, false);
	}

	/**
	 * Expansion, selection and scroll position are read before the model changes, because they
	 * come from the current row objects. With rows given, they become the source rows. Without
	 * rows, a sort by column id is tried, and if sortByColumn returns false the source rows are
	 * reset with null. Each visible item then becomes a Row with parent links set through its
	 * whole subtree.
	 */
	protected void refreshRows(List<? extends T> rows, int id, boolean expand) {
		final RowPath[] expandedRows = getExpandedRows();
		SelectionState selectionState = saveSelection();
		final int scrollPos = computeScrollOffset(scrollPane, table2);
		M tableModel = model2.getWrappedModel();
		if (rows != null) {
			tableModel.setSourceRows(rows);
		} else if (!model2.sortByColumn(id, expand)) {
			model2.getWrappedModel().setSourceRows(null);
		}
		List<T> visibleRows = tableModel.getVisibleRows();
		List<Row> rows2 = new ArrayList<>();
		for (T visibleRow : visibleRows) {
			final Row row = createRow(visibleRow, tableModel);
			linkChildren(row);
			rows2.add(row);
		}
		// The new rows are installed, then expansion is applied, and then selection is restored.
		// The order matters because selection is restored by row indices, which depend on which
		// rows are expanded.
		runSilently(() -> {
			model2.setOriginalRows(rows2);
			expandRows(expandedRows);
			restoreSelection(selectionState);
		});
		onRowsUpdated();
		// The highlighted row still refers to the old row tree, so it is mapped onto the new rows;
		// when no match is found the highlight is cleared.
		final Row rowAtAnchor = table2.getHighlightedRow();
		if (rowAtAnchor != null) {
			final ExpandableRow resolvedRow = resolveRow(RowPath.of((ExpandableRow) rowAtAnchor)).getLastRow();
			table2.setHighlightedRow(resolvedRow);
			if (resolvedRow != null) {
				table2.showHighlight();
			} else {
				table2.clearHighlight();
			}
		}
		// Scroll is restored last, after rows and expansion have settled the table height.
		restoreScroll(scrollPos, scrollPane, table2);
	}

	protected void onRowsUpdated() {
	}

	/**
	 * Recursively sets the parent of every descendant. The raw double cast is needed because
	 * getChildren is not typed as List<Row>.
	 */
	private void linkChildren(Row row) {
		if (row instanceof Expandable) {
			Expandable expandable = (Expandable) row;
			if (expandable.hasChildren()) {
				for (Row o : (List<Row>) (List) expandable.getChildren()) {
					o.setParent(expandable);
					linkChildren(o);
				}
			}
		}
	}

	/**
	 * Returns null by default; subclasses that use refreshRows supply the actual rows.
	 */
	protected Row createRow(T visibleRow, M tableModel) {
		return null;
	}

	/**
	 * Keeps the selection by path across a full data-changed event. It scrolls back to the earlier
	 * view rectangle only when something was reselected.
	 */
	protected void refreshTable2() {
		if (table2 != null) {
			SelectionState selectionState = saveSelection();
			final Rectangle viewRect = getScrollPane().getViewport().getViewRect();
			((TreeTableModel) table2.getModel()).fireTableDataChanged();
			if (restoreSelection(selectionState)) {
				getScrollPane().scrollRectToVisible(viewRect);
			}
		}
	}

	// Maps a stored path onto the row objects currently in the model, stopping at the first missing row
	private RowPath resolveRow(RowPath rowId) {
		// For example, a path [A, B, C] whose B no longer exists under A resolves to [A].
		ArrayList<ExpandableRow> list = new ArrayList<>();
		ExpandableRow parent = (RootExpandableRow) model2.getRoot();
		for (ExpandableRow original : rowId.getRows()) {
			ExpandableRow child = findChild(original, parent);
			if (child == null) {
				break;
			}
			list.add(child);
			parent = child;
		}
		return new RowPath(list.toArray(new ExpandableRow[0]));
	}

	/**
	 * A linear scan where the first match wins. Pairs of TreeRow are compared with isSameNode; any
	 * other pair is compared with equals.
	 */
	private ExpandableRow findChild(ExpandableRow original, ExpandableRow parent) {
		int childrenCount2 = parent.getChildrenCount();
		for (int i = 0; i < childrenCount2; i++) {
			final ExpandableRow child = (ExpandableRow) parent.getChildAt(i);
			if (child instanceof TreeRow && original instanceof TreeRow) {
				if (sameRow((TreeRow) original, (TreeRow) child)) {
					return child;
				}
			} else {
				if (child.equals(original)) {
					return child;
				}
			}
		}
		return null;
	}

	private boolean sameRow(TreeRow original, TreeRow child) {
		return child.isSameNode(original);
	}

	@Override
	protected M getDataModel() {
		if (isTreeTableMode()) {
			return model2.getWrappedModel();
		}
		return super.getDataModel();
	}

	@Override
	protected JTable getTable() {
		if (isTreeTableMode()) {
			return table2;
		}
		return super.getTable();
	}

	/**
	 * The declaration and the root tags are printed by hand, and the root tag is printed without
	 * escaping. The XMLOutputter is used only to escape attribute values.
	 */
	@Override
	protected void writeXml(PrintWriter p, TaskMonitor monitor) throws IOException {
		final Format format = Format.getRawFormat();
		format.setEncoding("UTF-8");
		XMLOutputter f = new XMLOutputter(format);
		p.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		final String rootTag = getXmlRootTag();
		p.print('<');
		p.print(rootTag);
		p.print(">\n");
		writeXmlBody(p, monitor, f);
		p.print("</");
		p.print(rootTag);
		p.print('>');
	}

	protected String getXmlRootTag() {
		return "tree";
	}

	protected void writeXmlBody(PrintWriter p, TaskMonitor monitor, XMLOutputter f) {
		writeXmlRow((ExpandableRow) ((TreeTableModel) getTable2().getModel()).getRoot(), "", p, f, monitor);
	}

	/**
	 * Stops when the monitor is cancelled. When createXmlElement returns null, the row and its
	 * whole subtree are left out. Only the element's name and attributes are written, not its text
	 * or child elements.
	 */
	protected void writeXmlRow(Row row, String indent, PrintWriter p, XMLOutputter f, TaskMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			return;
		}
		if (monitor != null && monitor.isCanceled()) return;
		Element node = createXmlElement(row);
		if (node == null) return;
		String tag = node.getName();
		boolean hasChildren = row instanceof ExpandableRow && ((ExpandableRow) row).getChildren() != null && !(((ExpandableRow) row).getChildren().isEmpty());
		p.print(indent);
		p.print('<');
		p.print(tag);
		for (Attribute attribute : node.getAttributes()) {
			p.print(' ');
			p.print(attribute.getName());
			p.print("=\"");
			// Narrow no-break spaces and no-break spaces become plain spaces before entity
			// escaping.
			String escaped = attribute.getValue().replace("\u202F", " ").replace("\u00A0", " ");
			escaped = f.escapeAttributeEntities(escaped);
			p.print(escaped);
			p.print('"');
		}
		if (hasChildren) {
			p.print(">\n");
			// Children are written with the indent deepened by INDENT, so a grandchild of the
			// written row gets four spaces. Children that are not ExpandableRow are skipped.
			if (writeXmlChildren((ExpandableRow) row, indent, p, f, monitor)) return;
			p.print(indent);
			p.print("</");
			p.print(tag);
			p.print(">\n");
		} else {
			p.print("/>\n");
		}
	}

	private boolean writeXmlChildren(ExpandableRow row, String indent, PrintWriter p, XMLOutputter f, TaskMonitor monitor) {
		List<?> children = row.getChildren();
		if (children == null) return true;
		indent += INDENT;
		for (Object child : children) {
			if (child instanceof ExpandableRow) {
				writeXmlRow((Row) child, indent, p, f, monitor);
			}
		}
		return false;
	}

	protected Element createXmlElement(Row row) {
		return null;
	}

	@Override
	protected void exportHtml(PrintWriter p, TaskMonitor monitor, File directory) {
		if (isTreeTableMode()) {
			int rowCount2 = table2.getModel().getRowCount();
			final TableColumnModel columnModel = getMainTable().getColumnModel();
			int columnCount = columnModel.getColumnCount();
			final HeaderSpan headerSpan = new HeaderSpan(columnCount);
			for (int i = 0; i < rowCount2; i++) {
				final Row rowAt = table2.getRowAt(i);
				if (rowAt instanceof TreeRow) {
					p.print("<tr>");
					for (int j = 0; j < columnCount; j++) {
						final TableColumn tableColumn = columnModel.getColumn(j);
						int modelIndex = tableColumn.getModelIndex();
						Object value = model2.getValueAt(i, modelIndex);
						int span = 1;
						if (model2.isCellSpanOn()) {
							CellSpan cellSpan = model2.getCellSpanAt(i, modelIndex);
							if (cellSpan != null) {
								span = cellSpan.getColumnSpan();
								headerSpan.addSpan(span);
							}
						}
						final TableCellRenderer defaultRenderer = model2.getWrappedModel().getCellRenderer(modelIndex);
						RowPath pathToRoot = RowPath.of((TreeRow) rowAt);
						int indentLevel = j == 0 ? pathToRoot.getDepth() - 1 : 0;
						final JComponent rendererComponent = (JComponent) defaultRenderer.getTableCellRendererComponent(table2, value, false, false, i, modelIndex);
						if (rendererComponent instanceof JLabel) {
							headerSpan.writeLabelCell((JLabel) rendererComponent, p, directory, indentLevel);
						} else if (rendererComponent instanceof JPanel) {
							headerSpan.writePanelCell((JPanel) rendererComponent, p, directory);
						} else {
							p.print("<td>&nbsp;</td>");
						}
						j += span - 1;
					}
					p.print("</tr>\n");
				}
			}
			if (hasTotalLineTable()) {
				writeRows(totalLineTable2, p, monitor, directory, true);
			}
		} else {
			super.exportHtml(p, monitor, directory);
		}
	}

	public boolean isTreeTableMode() {
		return TREE_TABLE_LAYOUT_KEY.equals(getCurrentCard());
	}

	@Override
	public void repaintTotalLine() {
		if (isTreeTableMode() && hasTotalLineTable()) {
			totalLineTable2.repaint();
		} else {
			super.repaintTotalLine();
		}
	}

	@Override
	public void finishEditing() {
		if (isTreeTableMode()) {
			table2.stopEditing();
		} else {
			super.finishEditing();
		}
	}

	@Override
	public Tooltip getActiveSelection() {
		if (table2 != null) {
			final Tooltip kind = getSelectionKind(table2);
			if (kind != null) {
				return kind;
			}
			return ((TreeRow) table2.getRowAt(table2.getSelectedRow())).getTooltip();
		}
		return super.getActiveSelection();
	}

	@Override
	protected List<T> getSelectedItems() {
		if (isTreeTableMode()) {
			// Selected tree indices are passed directly to getRow of the flat table model.
			return Arrays.stream(getTable2().getSelectedRows()).mapToObj(getTableModel()::getRow).collect(Collectors.toList());
		} else {
			return super.getSelectedItems();
		}
	}

	/**
	 * Only a HitTestTable can report a hit; any other table gives false.
	 */
	protected boolean hitTestPoint(JTable table, Point point) {
		if (!(table instanceof HitTestTable)) {
			return false;
		}
		return ((HitTestTable) table).hitTest(point);
	}

	public boolean isTreeEnabled() {
		return true;
	}

	@Override
	public JComponent getViewComponent() {
		return isTreeTableMode() ? table2 : super.getViewComponent();
	}
}
