/*
 * Tree table for call-tree panels with quick search. It owns one `BarCellRenderer`, created in
 * `initTable` from the model's mode and detail flag and rescaled from the model's totals on every
 * `setModel`. Column model, tree renderer, header UI, auto-expansion and sorting are delegated to
 * the owning `AbstractTableTreePanel`. Selection text and kind come from nodes that implement
 * `DetailKind`, and cell text is reduced to plain text without styled markup.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.SearchableRenderer;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.QuickSearchTree;
import com.welneria.framework.gui.render.SortableHeaderDecorator;
import com.welneria.framework.gui.treetable.CellRendererHolder;
import com.welneria.framework.gui.treetable.TreeTable;
import com.jidesoft.grid.CellStyleTableHeader;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.tree.action.DetailKind;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TableTreeView
    extends QuickSearchTree
    implements DetailKind {
  /**
   * Null until `initTable`; `setModel` skips rescaling while it is null.
   */
  private BarCellRenderer renderer;
  /**
   * Assigned after the superclass constructor returns and before `initialize()`, so the delegating
   * hooks run from `initialize()` see the panel.
   */
  private AbstractTableTreePanel treePanel;

  public TableTreeView(AbstractTableTreePanel abstractTableTreePanel, TreeModel treeModel) {
    super(treeModel, false);
    this.treePanel = abstractTableTreePanel;
    this.initialize();
  }

  @Override
  public Enumeration<TreePath> getExpandedDescendants(TreePath treePath) {
    // While the application is silent, no path is reported as having expanded descendants.
    if (FrontendApplication.getInstance().isSilent()) {
      return Collections.emptyEnumeration();
    }
    return super.getExpandedDescendants(treePath);
  }

  public String getSelectionText(TreePath[] treePathArray) {
    // Null gives an empty string and several paths give fixed text; only a single path is asked
    // for its own text.
    if (treePathArray == null) {
      return "";
    }
    if (treePathArray.length > 1) {
      return "multiple nodes selected";
    }
    return this.getTextFor(treePathArray[0]);
  }

  public DetailKind.DetailKindType getSelectionKind(TreePath[] treePathArray) {
    // Null or multiple selections are `PLAIN`; a single path is classified by `getKindFor`.
    if (treePathArray == null || treePathArray.length > 1) {
      return DetailKind.DetailKindType.PLAIN;
    }
    return this.getKindFor(treePathArray[0]);
  }

  public BarCellRenderer selectMatch() {
    // Returns the bar renderer built in `initTable`; `AbstractTableTreePanel.bindColumn` installs
    // it on a column.
    return this.renderer;
  }

  @Override
  public void setModel(TreeModel treeModel) {
    // Rescale the bar renderer to the totals of the new model
    if (this.renderer != null) {
      // The new model must be a `SummaryTreeModel`. Example: time 1000 and divisor 1 give total
      // 1000, while time 0 gives 1, because `max` keeps the total above zero; count and total are
      // divided by the same divisor for the scale.
      SummaryTreeModel summaryTreeModel = (SummaryTreeModel) treeModel;
      int n = summaryTreeModel.getDivisor();
      this.renderer.setTotal(Math.max(1L, summaryTreeModel.getTimeValue() / (long) n));
      this.renderer.setScale(summaryTreeModel.getCountValue() / (long) n, summaryTreeModel.getTotalValue() / (long) n);
    }
    super.setModel(treeModel);
  }

  public AbstractTableTreePanel getPanel() {
    return this.treePanel;
  }

  @Override
  protected void initTable() {
    SummaryTreeModel summaryTreeModel = (SummaryTreeModel) this.getModel();
    // Created before `super.initTable()` so that any column setup during it that calls
    // `selectMatch()` gets a renderer rather than null.
    this.renderer = new BarCellRenderer(summaryTreeModel.getMode());
    this.renderer.setNotAvailable(summaryTreeModel.isDetailed());
    super.initTable();
  }

  @Override
  protected void initTableHeader() {
    super.initTableHeader();
    // The header must be a `CellStyleTableHeader`; the panel, as `SortStateProvider`, drives the
    // sort decorator.
    CellStyleTableHeader cellStyleTableHeader = (CellStyleTableHeader) this.getTable().getTableHeader();
    cellStyleTableHeader.addCellDecorator(new SortableHeaderDecorator(this.getPanel()));
    cellStyleTableHeader.setDefaultRenderer(new ColumnHeaderRenderer(this));
  }

  @Override
  protected void headerClicked(int n) {
    super.headerClicked(n);
    // -1 means no column was hit; only visible columns sort, and passing true lets a repeated
    // click flip the direction in `applySort`.
    if (n > -1 && this.treePanel.isColumnVisible(n)) {
      this.treePanel.applySort(n, true);
    }
  }

  @Override
  protected TableColumnModel createColumnModel() {
    return this.treePanel.buildColumnModel(this);
  }

  @Override
  protected TreeCellRenderer createTreeRenderer() {
    return this.treePanel.getTreeRenderer();
  }

  @Override
  protected CellRendererHolder createTreeUi(TreeTable treeTable, TreeCellRenderer treeCellRenderer) {
    return this.treePanel.createHeaderUi(treeTable, treeCellRenderer);
  }

  public void updateStats(ScaleOption scaleOption) {
    // The tree-table renderer must be a `BaseTreeRenderer`; the formatter is set first so
    // `refreshText` redisplays the values in the new scale.
    BarCellRenderer barCellRenderer = ((BaseTreeRenderer) this.getTableTreeRenderer()).getColumnRenderer();
    barCellRenderer.setFormatter(scaleOption);
    barCellRenderer.refreshText();
  }

  @Override
  protected SearchableRenderer getSearchableRenderer() {
    return this.getTableTreeRenderer();
  }

  @Override
  protected boolean isAutoExpand() {
    return this.treePanel.isAutoExpandableTree();
  }

  @Override
  public DetailKind.DetailKindType getKindFor(TreePath treePath) {
    Object object = treePath.getLastPathComponent();
    // A node implementing `DetailKind` decides its own kind; anything else is `PLAIN`.
    if (object instanceof DetailKind) {
      return ((DetailKind) object).getKindFor(treePath);
    }
    return DetailKind.DetailKindType.PLAIN;
  }

  @Override
  public String getTextFor(TreePath treePath) {
    String string;
    Object object = treePath.getLastPathComponent();
    // The node's own text is used only when it is non-null; otherwise the superclass text is used.
    if (object instanceof DetailKind && (string = ((DetailKind) object).getTextFor(treePath)) != null) {
      return string;
    }
    return super.getTextFor(treePath);
  }

  @Override
  public String convertValueToText(Object object, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Returns the label text the superclass produces, with styled-label markup removed.
    return StyledLabelUtil.toPlainText(super.convertValueToText(object, selected, expanded, leaf, row, hasFocus));
  }
}
