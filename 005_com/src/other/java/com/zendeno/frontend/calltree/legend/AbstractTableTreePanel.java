/*
 * Base for call-tree views shown as a tree table. It builds the column model (model column 0 with
 * a styled label renderer, and an optional model column 1 bound to the view's bar renderer) and
 * keeps the sort state (column and direction flag). That state is shared by header clicks, one
 * sort action per visible column, and the header repaint. Setup runs through `initTableState`
 * (column handler and table helper), `initColumnActions` (sort actions, only with an action host)
 * and `initSort`. `refreshData` reapplies the saved sort column. Export adds XML, CSV in table
 * mode, and an HTML header row built from the live column model.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.render.HeaderValue;
import com.welneria.framework.gui.render.SortStateProvider;
import com.welneria.framework.gui.treetable.CellRendererHolder;
import com.welneria.framework.gui.treetable.TreeTable;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.view.display.actions.ZoomStepAction;
import com.zendeno.frontend.d.b.grid.HtmlCellWriter;
import com.zendeno.frontend.d.b.grid.TableTextUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class AbstractTableTreePanel<F extends ActiveViewHolder>
    extends AbstractCallTreeView<F>
    implements SortStateProvider {
  public static final int NAME_COLUMN = 0;
  public static final int VALUE_COLUMN = 1;
  /**
   * Created in `initTableState` and disposed in `onClose`.
   */
  private NodeContextMenu columnHandler;
  /**
   * Null until `initColumnActions` runs with an action host; users here check for null, except
   * `getSortOptions`, which returns it as is.
   */
  private List<ZoomStepAction> columnActions;
  /**
   * Sort column and direction flag; they change together through `applySort` and `setSort`.
   */
  private int sortColumn;
  private boolean sortDescending = false;
  /**
   * Created in `initTableState`; `exportHeader` and `exportRow` need it.
   */
  private TreeTableModel2 tableHelper;
  /**
   * Set by `createColumns` only when `isValueColumn()` is true; otherwise null.
   */
  private TableColumn nameColumn;

  public AbstractTableTreePanel(FilterSectionPanel<F> filterSectionPanel) {
    this(filterSectionPanel, filterSectionPanel.getDetailColumn());
  }

  public AbstractTableTreePanel(FilterSectionPanel<F> filterSectionPanel, DetailColumn<F> detailColumn) {
    super(filterSectionPanel, detailColumn);
  }

  @Override
  public void startSearch() {
    JTree jTree = this.getTree();
    // Search starts only if the tree supports quick search; otherwise the call does nothing.
    if (jTree instanceof QuickSearchListener) {
      ((QuickSearchListener) jTree).startSearch();
    }
  }

  public abstract void refreshColumns();

  public abstract DefaultTableColumnModel buildColumnModel(TableTreeView tableTreeView);

  @Override
  public abstract TreeCellRenderer getTreeRenderer();

  protected abstract String getNameKey();

  protected abstract String getValueKey();

  protected abstract int getNameWidth();

  protected abstract int getValueWidth();

  protected String getNameTooltip() {
    return null;
  }

  public boolean isTableMode() {
    return true;
  }

  public CellRendererHolder createHeaderUi(TreeTable treeTable, TreeCellRenderer treeCellRenderer) {
    return null;
  }

  @Override
  public List<ZoomStepAction> getSortOptions() {
    return this.columnActions;
  }

  @Override
  public void refreshData() {
    super.refreshData();
    // Reapplies the saved column through `setSort`, keeping the current direction flag.
    this.onSortClicked(this.getSavedSortColumn());
  }

  // Clicking the sorted column again toggles the direction
  @Override
  public synchronized boolean applySort(int n, boolean bl) {
    // Example: sorted on 1 with the flag false, a click on 1 with `bl` true flips the flag to
    // true; a click on 2 selects 2 with the flag false. `bl` false always resets the flag, and
    // every call returns true.
    if (bl && this.sortColumn == n) {
      this.sortDescending = !this.sortDescending;
    } else {
      this.sortColumn = n;
      this.sortDescending = false;
    }
    this.refreshColumns();
    this.updateSortActions();
    return true;
  }

  @Override
  public int getSortedColumn() {
    return this.sortColumn;
  }

  @Override
  public boolean isSortAscending() {
    return this.sortDescending;
  }

  public void updateSortActions() {
    if (this.columnActions == null) {
      return;
    }
    for (ZoomStepAction zoomStepAction : this.columnActions) {
      // Every action gets `newToggleButton`; only the action whose level equals the sort column
      // receives the direction icon, then the header repaints.
      zoomStepAction.newToggleButton();
      if (zoomStepAction.getLevel() != this.sortColumn) continue;
      zoomStepAction.updateIcon(this.sortDescending);
    }
    this.repaintHeader();
  }

  protected void repaintHeader() {
    TreeTable treeTable;
    // Repaints only in table mode with a tree present; in table mode the tree must be a
    // `TreeTable`.
    if (this.isTableMode() && (treeTable = (TreeTable) this.getTree()) != null) {
      treeTable.getTable().getTableHeader().repaint();
    }
  }

  protected void setSort(int n, boolean bl) {
    // Unlike `applySort`, this does not call `refreshColumns`; only the actions and header are
    // updated.
    this.sortColumn = n;
    this.sortDescending = bl;
    this.updateSortActions();
  }

  protected void onSortClicked(int n) {
    this.setSort(n, this.sortDescending);
  }

  @Override
  protected boolean isExportable(ExportFormat exportFormat) {
    // On top of the superclass formats, XML is always allowed and CSV only in table mode.
    return super.isExportable(exportFormat) || exportFormat == ExportFormat.XML || this.isTableMode() && exportFormat == ExportFormat.CSV;
  }

  @Override
  public String getTypeName() {
    return this.isTableMode() ? "tableTree" : super.getTypeName();
  }

  @Override
  protected void exportHeader(List<String> list) {
    TableTextUtils.collectHeaders(this.tableHelper.getTreeView(), 1, list);
  }

  @Override
  protected boolean exportRow(int n, List<String> list) {
    TreePath treePath = this.getTree().getPathForRow(n);
    // Rows with no path, or whose node `isExportableNode` rejects, pass a null list, so
    // `collectRowValues` still runs for the row but has no list to fill.
    boolean exportNode = treePath != null && this.isExportableNode((DefaultMutableTreeNode) treePath.getLastPathComponent());
    return TableTextUtils.collectRowValues(n, this.tableHelper, this.tableHelper.getTreeView(), 1, exportNode ? list : null);
  }

  protected boolean isExportableNode(DefaultMutableTreeNode defaultMutableTreeNode) {
    return true;
  }

  @Override
  protected void initColumnActions() {
    super.initColumnActions();
    // Without an action host the actions stay null, and `initSort` then skips `updateSortActions`.
    if (this.getActionHost() != null) {
      this.columnActions = this.createColumnActions();
    }
  }

  private List<ZoomStepAction> createColumnActions() {
    List<TableColumn> list = this.getVisibleColumns();
    ArrayList<ZoomStepAction> arrayList = new ArrayList<ZoomStepAction>();
    for (TableColumn tableColumn : list) {
      // One action per visible column, keyed by the column's model index and labelled from its
      // header.
      arrayList.add(new ZoomStepAction(this, this.getSortLabel(tableColumn), tableColumn.getModelIndex()));
    }
    return arrayList;
  }

  private String getSortLabel(TableColumn tableColumn) {
    // The header value's text passes through `ListUtil.toDisplayText` before going into the
    // message.
    return FrontendMessages.getMessage("sort.by.0.action", new Object[]{ListUtil.toDisplayText(tableColumn.getHeaderValue().toString())});
  }

  protected List<TableColumn> getVisibleColumns() {
    ArrayList<TableColumn> arrayList = new ArrayList<TableColumn>();
    // A fresh model is built with no view, so it serves only to read columns and headers;
    // `createColumns` skips `bindColumn` for a null view.
    TableColumnModel tableColumnModel = this.buildColumnModel(null);
    int n = tableColumnModel.getColumnCount();
    for (int i = 0; i < n; ++i) {
      if (!this.isColumnVisible(i)) continue;
      arrayList.add(tableColumnModel.getColumn(i));
    }
    return arrayList;
  }

  @Override
  protected void initTableState() {
    super.initTableState();
    this.columnHandler = this.createColumnHandler();
    this.tableHelper = new TreeTableModel2(this);
  }

  @Override
  protected void initSort() {
    super.initSort();
    // Only the column comes from `getCurrentSort`; the direction flag keeps its current value.
    this.sortColumn = this.getCurrentSort();
    if (this.columnActions != null) {
      this.updateSortActions();
    }
  }

  @Override
  public void onClose() {
    super.onClose();
    this.columnHandler.dispose();
  }

  @Override
  public int getCurrentSort() {
    // Default sort column is model index 1.
    return 1;
  }

  protected NodeContextMenu createColumnHandler() {
    return new NodeContextMenu(this);
  }

  public NodeContextMenu getColumnHandler() {
    return this.columnHandler;
  }

  protected TableColumn getNameColumn() {
    return this.nameColumn;
  }

  @Override
  protected HtmlCellWriter writeTableHeader(JTree jTree, PrintWriter printWriter) {
    if (this.isTableMode()) {
      TableColumnModel tableColumnModel = ((TreeTable) jTree).getTable().getColumnModel();
      int n = tableColumnModel.getColumnCount();
      // Writes one header cell per column; the first cell gets width 40 and a null header becomes
      // `&nbsp;`. The returned writer is sized to the column count, and outside table mode nothing
      // is written and null is returned.
      printWriter.print("<tr>");
      for (int i = 0; i < n; ++i) {
        printWriter.print("<th");
        if (i == 0) {
          printWriter.print(" width=\"40\"");
        }
        printWriter.print(">");
        Object object = tableColumnModel.getColumn(i).getHeaderValue();
        printWriter.print(object == null ? "&nbsp;" : object);
        printWriter.print("</th>");
      }
      printWriter.print("</tr>");
      return new HtmlCellWriter(n);
    }
    return null;
  }

  protected DefaultTableColumnModel createColumns(TableTreeView tableTreeView) {
    DefaultTableColumnModel defaultTableColumnModel = new DefaultTableColumnModel();
    TableColumn tableColumn = new TableColumn(0);
    tableColumn.setHeaderValue(this.getValueKey());
    tableColumn.setPreferredWidth(this.getValueWidth());
    // Minimum widths are 100 for this column and 160 for the optional second one.
    tableColumn.setMinWidth(100);
    SearchCellRenderer searchCellRenderer = this.createColumnRenderer();
    searchCellRenderer.putClientProperty(HighlightPainter.HIGHLIGHT_PROPERTY, Boolean.TRUE);
    tableColumn.setCellRenderer(searchCellRenderer);
    defaultTableColumnModel.addColumn(tableColumn);
    // With `isValueColumn()` false the model holds only column 0 and `nameColumn` is not assigned.
    if (this.isValueColumn()) {
      this.nameColumn = new TableColumn(1);
      // Keeps the label of the matching sort action in sync with the header
      this.nameColumn.addPropertyChangeListener(propertyChangeEvent -> {
        if (propertyChangeEvent.getPropertyName().equals("headerValue") && this.columnActions != null) {
          this.columnActions.get(1).putValue("Name", this.getSortLabel(this.nameColumn));
        }
      });
      this.nameColumn.setHeaderValue(new HeaderValue(ListUtil.toDisplayText(this.getNameKey()), this.getNameTooltip()));
      this.nameColumn.setPreferredWidth(this.getNameWidth());
      this.nameColumn.setMinWidth(160);
      // With a null view (as from `getVisibleColumns`) the column keeps the default renderer
      // instead of the bar renderer.
      if (tableTreeView != null) {
        this.bindColumn(tableTreeView, this.nameColumn);
      }
      defaultTableColumnModel.addColumn(this.nameColumn);
    }
    return defaultTableColumnModel;
  }

  protected void bindColumn(TableTreeView tableTreeView, TableColumn tableColumn) {
    // Uses the view's single bar renderer, turns on percentages and links the renderer back to the
    // column it draws.
    BarCellRenderer barCellRenderer = tableTreeView.selectMatch();
    barCellRenderer.setShowPercent(true);
    tableColumn.setCellRenderer(barCellRenderer);
    barCellRenderer.setColumn(tableColumn);
  }

  public boolean isValueColumn() {
    return true;
  }

  protected SearchCellRenderer createColumnRenderer() {
    TableUtils.LabelCellRenderer labelCellRenderer = new TableUtils.LabelCellRenderer(2, false, false);
    // Styled text lets markup in cell values render instead of showing literally.
    labelCellRenderer.setStyledText(true);
    return labelCellRenderer;
  }

  public boolean isColumnVisible(int n) {
    // Default shows every column; `headerClicked` and `getVisibleColumns` consult this.
    return true;
  }

  public boolean isAutoExpandableTree() {
    return true;
  }
}
