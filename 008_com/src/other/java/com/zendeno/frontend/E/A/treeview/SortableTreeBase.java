/*
 * A tree view with a node column and a value column. It keeps the sort state here, as a column and
 * a direction, and pushes it to the sort actions, the header popup and the table header.
 * sortByColumn toggles the direction or switches to a new column, then calls the subclass's
 * refreshSortState and redraws through updateSortState. Sort actions are built once a model
 * exists, one per column, from a column model made with a null tree. Export support for CSV, XML
 * and HTML goes through ExportHelper, which initUi creates.
 */
package com.zendeno.frontend.E.A.treeview;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.filter.table.renderer.ValueBar;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.views.common.ExportFormats.CsvFormat;
import com.zendeno.frontend.views.common.ExportFormats.ExportSettings;
import com.zendeno.frontend.views.common.ExportFormats.XmlFormat;
import com.zendeno.frontend.export.TableContext;
import com.zendeno.frontend.export.TableRowSource;
import com.zendeno.frontend.table.HtmlCellWriter;
import com.zendeno.frontend.table.TableExporter;
import com.zendeno.frontend.table.TooltipValue;
import com.zendeno.frontend.views.common.treeview.support.SortAction;
import com.sylanex.ui.util.TextUtil;
import com.sylanex.ui.widgets.table.TreeTableCellRenderer;
import com.sylanex.ui.widgets.table.TreeTableComponent;
import com.sylanex.ui.widgets.treetable.BaseTree;
import com.sylanex.ui.widgets.treetable.RendererKeys;
import com.sylanex.ui.widgets.treetable.StyledCellRenderer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;

public abstract class SortableTreeBase<W extends BaseWindow> extends TreeViewBase<W> {

	public static final int SORT_ASCENDING = 0;
	public static final int SORT_DESCENDING = 1;

	/**
	 * Starts at model index 1, the value column, in the non-reversed direction.
	 */
	private int sortColumn = 1;
	private boolean sortReversed = false;

	/**
	 * Stays null until initSortActions runs while a model exists.
	 */
	private SortAction[] sortActions;
	private AbstractPopupMenuBuilder headerPopup;


	protected abstract String getFirstColumnTitle();
	protected abstract int getFirstColumnWidth();

	protected abstract int getSecondColumnWidth();

	protected abstract String getSecondColumnTitle();
	protected String getSecondColumnTooltip() { return null; }

	public boolean hasHeaderRow() {
		return true;
	}

	public TreeTableCellRenderer createRowRenderer(TreeTableComponent tree, TreeCellRenderer cellRenderer) {
		return null;
	}

	private ExportHelper exportHelper;

	public SortableTreeBase(TableContext<W> tableContext) {
		this(tableContext, tableContext.getRowSource());
	}

	public SortableTreeBase(TableContext<W> tableContext, TableRowSource<W> rowSource) {
		super(tableContext, rowSource);
	}

	@Override
	public void refreshView() {
		JTree tree = getTree();
		if (tree instanceof BaseTree) {
			((BaseTree) tree).refreshTree();
		}
	}

	@Override
	public SortAction[] getSortActions() {
		return sortActions;
	}

	@Override
	public void initialize() {
		super.initialize();

		// The model is created only after super.initialize has finished.
		applyModel(createModel());
	}

	/**
	 * Toggle the sort direction if the given column
	 * is already being sorted, otherwise sort the
	 * given column in non-reversed direction
	 * @param newSortColumn the model index of the column to sort by
	 */
	public synchronized void sortByColumn(int newSortColumn) {
		// Example: starting on column 1, sorting by column 1 flips reversed to true. Sorting by
		// column 0 then switches to column 0 and resets reversed to false.
		if (sortColumn == newSortColumn)
			sortReversed = !sortReversed;
		else {
			sortColumn = newSortColumn;
			sortReversed = false;
		}

		refreshSortState();
		updateSortState();
	}

	public abstract void refreshSortState();

	public abstract DefaultTableColumnModel createColumnModel(ProfileTree tree);

	public abstract TreeCellRenderer createTreeCellRenderer();

	/**
	 * Immediately renders the current sort state.
	 */
	public void updateSortState() {
		// Before the sort actions exist there is nothing to update.
		if (sortActions == null)
			return;

		// Every action is refreshed first, and then the one matching sortColumn gets the
		// direction.
		for (SortAction action : sortActions) {
			action.refresh();
		}

		// If no action matches sortColumn, the last one enumerated is returned and receives the
		// direction.
		SortAction activeAction = selectMatchingAction(getSortGroup());
		activeAction.setReversed(sortReversed);

		if (headerPopup != null)
			headerPopup.refresh();

		// The cast to TreeTableComponent is made only for views with a header row.
		if (hasHeaderRow()) {			
			TreeTableComponent tree = (TreeTableComponent) getTree();
			if (tree != null) {
				tree.getTable().getTableHeader().repaint();
			}
		}
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public boolean isSortReversed() {
		return sortReversed;
	}

	/**
	 * @param sortGroup a group that contains a proposition to sort by a 
	 * column that the receiver can also sort by
	 * @return the action that the propositions represent
	 */
	@Override
	public SortAction selectMatchingAction(ButtonGroup sortGroup) {
		SortAction action = null;

		Enumeration<AbstractButton> en = sortGroup.getElements();
		while (en.hasMoreElements()) {
			// Every element of the group must be a JRadioButtonMenuItem whose action is a
			// SortAction.
			JRadioButtonMenuItem item = (JRadioButtonMenuItem) en.nextElement();
			action = (SortAction) item.getAction();
			if (action.getColumnIndex() == sortColumn) {
				// Marks the matching item as selected in the group and stops the search.
				sortGroup.setSelected(item.getModel(), true);
				break;
			}
		}

		return action;
	}

	@Override
	protected boolean isExportable(ExportSettings settings) {
		// XML export is always allowed. CSV export is allowed only when there is a header row,
		// because && binds tighter than ||.
		return super.isExportable(settings)
				|| settings instanceof XmlFormat
				|| hasHeaderRow() && settings instanceof CsvFormat;
	}

	@Override
	protected void collectHeaders(List<String> headers) {
		// exportHelper is created in initUi, so headers and rows can be collected only after
		// initUi has run.
		TableExporter.collectHeaders(exportHelper.getTable(), 1, headers);
	}

	@Override
	protected boolean collectRow(int rowIndex, List<String> row) {
		return TableExporter.collectRow(rowIndex, exportHelper, exportHelper.getTable(), 1, row);
	}

	@Override
	protected void initSortActions() {
		super.initSortActions();
		
		// Without a model, sortActions keeps its previous value, which is null at first.
		if (getModel() != null) {
			sortActions = createSortActions();
		}
	}	

	public SortAction[] createSortActions() {
		List<TableColumn> columns = getColumns();

		// One action per column, labelled "Sort by" plus the header's display name. Each is keyed
		// by the column's model index, which selectMatchingAction compares with sortColumn.
		SortAction[] sortActions = new SortAction[columns.size()];

		for (int i = 0; i < sortActions.length; i++) {
			TableColumn column = columns.get(i);
			sortActions[i] = new SortAction(this,
					"Sort by " + TextUtil.toDisplayName(column.getHeaderValue().toString()),
					column.getModelIndex());
		}

		return sortActions;
	}

	protected List<TableColumn> getColumns() {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		
		// With a null tree, a column model from buildColumnModel has no value-bar renderer, which
		// is enough to read headers and model indexes.
		TableColumnModel columnModel = createColumnModel(null);
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columns.add(columnModel.getColumn(i));
		}
		return columns;
	}

	@Override
	protected void initUi() {
		super.initUi();

		// Both are built after super.initUi, and exportHelper must exist before any export
		// collects headers or rows.
		headerPopup = createHeaderPopup();
		exportHelper = new ExportHelper(this);
	}

	@Override
	protected void onUpdate() {
		super.onUpdate();
		// Skipped until initSortActions has built the actions.
		if (sortActions != null)
			updateSortState();
	}

	protected AbstractPopupMenuBuilder createHeaderPopup() {
		return new AbstractPopupMenuBuilder(this);
	}

	public AbstractPopupMenuBuilder getHeaderPopup() {
		return headerPopup;
	}


	@Override
	protected HtmlCellWriter getColumnLayout(JTree tree, PrintWriter pw) {
		// Writes one th per column, with the first fixed at width 40. A null header becomes &nbsp;
		// so the cell is not empty. Views without a header row get no layout and null.
		if (hasHeaderRow()) {
			TableColumnModel model = ((TreeTableComponent) tree).getTable().getColumnModel();
			int columnCount = model.getColumnCount();
			pw.print("<tr>");
			for (int i = 0; i < columnCount; i++) {
				pw.print("<th");
				if (i == 0) {
					pw.print(" width=\"40\"");
				}
				pw.print(">");
				Object value = model.getColumn(i).getHeaderValue();
				pw.print(value != null ? value : "&nbsp;");
				pw.print("</th>");
			}
			pw.print("</tr>");
			// The writer is told the number of header cells just written.
			return new HtmlCellWriter(columnCount);
		} else {
			return null;
		}
	}

	/**
	 * Column 0 uses the first title and a styled renderer. Column 1 gets a header that carries a
	 * tooltip. Both have a minimum width of 100.
	 */
	protected DefaultTableColumnModel buildColumnModel(ProfileTree tree) {
		DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

		TableColumn node = new TableColumn(0);
		node.setHeaderValue(getFirstColumnTitle());

		node.setPreferredWidth(getFirstColumnWidth());
		node.setMinWidth(100);
		StyledCellRenderer nodeRenderer = createFirstColumnRenderer();
		nodeRenderer.putClientProperty(RendererKeys.STYLED_TEXT, Boolean.TRUE);
		node.setCellRenderer(nodeRenderer);

		columnModel.addColumn(node);

		TableColumn valueColumn = new TableColumn(1);
		valueColumn.setHeaderValue(new TooltipValue(getSecondColumnTitle(), getSecondColumnTooltip()));
		valueColumn.setPreferredWidth(getSecondColumnWidth());
		valueColumn.setMinWidth(100);
		// With a tree, its ValueBar is enabled, renders the value column and is bound to it. With
		// a null tree, the column keeps the default renderer.
		if (tree != null) {
			ValueBar bar = tree.getValueBar();
			bar.setEnabled(true);
			valueColumn.setCellRenderer(bar);
			bar.bindColumn(valueColumn);
		}
		columnModel.addColumn(valueColumn);

		return columnModel;
	}

	protected StyledCellRenderer createFirstColumnRenderer() {
		return new StyledCellRenderer() {
			@Override
			protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
				// The renderer instance is reused across cells, so earlier style ranges are
				// cleared before the value's text is applied as styled text.
				if (usesStyledText()) {
					clearStyleRanges();
					StyledLabelBuilder.setStyledText(this, value.toString());
				} else {
					super.customizeStyledLabel(table, value, selected, hasFocus, row, column);
				}
			}
		};
	}

	/**
	 * False by default, so the first column renders plain text unless a subclass overrides this.
	 */
	protected boolean usesStyledText() {
		return false;
	}

	public boolean isSortableColumn(int column) {
		return true;
	}

	public boolean isHeaderClickable() {
		return true;
	}
}
