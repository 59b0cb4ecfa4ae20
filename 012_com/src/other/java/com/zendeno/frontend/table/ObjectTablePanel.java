/*
 * Adds a tree-table view, shown on its own card, alongside the flat table of SortableTablePanel.
 * createComponents builds the tree only when createModel4 returns a model; otherwise table2,
 * scrollPane2 and treeModel stay null, and several overrides check for that. Search, selection,
 * deactivation and HTML export work on table2 while the tree card is showing and defer to the
 * parent otherwise. rebuildTree turns package stats into ProfileTreeNode hierarchies, with each
 * node tied to the sort model of its level, and afterwards restores expansion and selection by
 * matching core nodes in the new tree.
 */
package com.zendeno.frontend.table;

import com.app.ui.LookAndFeelUtils;
import com.app.ui.cells.SearchMode;
import com.lordelix.DefaultRenderer;
import com.lordelix.RendererFactory;
import com.lordelix.TreeTableModel2;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.GraphModel;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.PackageHeapStats;

import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class ObjectTablePanel<T extends GraphModel, S extends SortableTableModel>
    extends SortableTablePanel<T, S> {
  /**
   * Card name under which the tree scroll pane is added; isTreeTable compares the current card
   * against it.
   */
  public static final String TREE_TABLE = "treeTable";

  /**
   * Null unless createComponents got a non-null model from createModel4.
   */
  private SingleColumnTable table2;
  private JScrollPane scrollPane2;
  private TreeTableModel<S> treeModel;

  private RendererFactory cellRenderer;
  /**
   * Node located by the last tree search in selectRow2; deactivate clears it, and so does a search
   * that finds nothing.
   */
  private ProfileTreeNode selectedNode;

  public ObjectTablePanel(AbstractTabbedView<T> dialog) {
    super(dialog);
  }

  public ObjectTablePanel(AbstractTabbedView<T> dialog, ViewContext<T> context) {
    super(dialog, context);
  }

  public void endSearch() {
    if (isTreeTable()) {
      getController().endSearch(table2);
    } else {
      super.endSearch();
    }
  }

  public void updateColumnHeaders() {
    super.updateColumnHeaders();
    if (table2 != null) {
      updateHeaderNames(table2, treeModel.getSourceModel());
    }
  }

  /**
   * Queues getDataModel().setRows(null) on the Swing event thread, so it runs after events that
   * are already pending.
   */
  public void reloadLater() {
    super.reloadLater();
    if (table2 != null) {
      SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              getDataModel().setRows(null);
            }
          });
    }
  }

  public TreeTableModel getTreeModel() {
    return treeModel;
  }

  public SingleColumnTable getTable2() {
    return table2;
  }

  public ProfileTreeNode getSelectedNode() {
    return selectedNode;
  }

  public RendererFactory getCellRenderer() {
    return cellRenderer;
  }

  /**
   * Passing a null list rebuilds the tree from the source model's own rows, which also re-sorts
   * every nested package model; the header is then repainted so the sort icon follows the new
   * column.
   */
  public void sortByColumn(int col) {
    super.sortByColumn(col);
    if (table2 != null) {
      rebuildTree(null, col);
      table2.getTableHeader().repaint();
    }
  }

  /**
   * Only visible rows are examined, so expanded nodes inside a collapsed branch are not recorded;
   * table2 must exist.
   */
  public TreePath[] getExpandedPaths() {
    List v = new ArrayList();
    int rows = table2.getRowCount();
    for (int i = 0; i < rows; i++) {
      if (table2.isRowExpanded(i)) {
        v.add(table2.getPathForRow(i));
      }
    }
    return (TreePath[]) v.toArray(new TreePath[v.size()]);
  }

  /**
   * The paths may belong to an earlier tree whose nodes have been replaced, so each one is first
   * mapped onto nodes of the current tree.
   */
  public void expandPaths(TreePath[] paths) {
    for (TreePath path : paths) {
      path = toLocalPath(path);
      if (path != null) {
        table2.expandPath(path);
      }
    }
  }

  public TreePath[] getSelectedPaths() {
    int[] rows = table2.getSelectedRows();
    TreePath[] paths = new TreePath[rows.length];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = table2.getPathForRow(rows[i]);
    }
    return paths;
  }

  /**
   * Clears the selection first, then adds every path that maps to a visible row, writing the
   * mapped path back into the given array. Returns true if at least one row was selected; it
   * returns false when, for example, every path ends inside a collapsed branch and so gives row
   * -1.
   */
  public boolean selectPaths(TreePath[] paths) {
    boolean selected = false;
    table2.clearSelection();
    for (int i = 0; i < paths.length; i++) {
      TreePath joinedPath = toLocalPath(paths[i]);
      if (joinedPath != null) {
        paths[i] = joinedPath;
        int rows = table2.getRowForPath(joinedPath);
        if (rows > -1) {
          table2.getSelectionModel().addSelectionInterval(rows, rows);
          selected = true;
        }
      }
    }
    return selected;
  }

  /**
   * The source model is searched by row index, and that row is then located among the tree's
   * top-level nodes.
   */
  public boolean find(String str, SearchMode mode) {
    if (isTreeTable()) {
      int row = treeModel.getSourceModel().search(str, mode);
      return selectRow2(row);
    } else {
      return super.find(str, mode);
    }
  }

  /**
   * A negative row means nothing was found, so the remembered node is cleared and false is
   * returned.
   */
  private boolean selectRow2(int row) {
    if (row > -1) {
      selectedNode = findNodeForRow(row);
      if (selectedNode != null) {
        int row2 = table2.getRowForPath(new TreePath(selectedNode.getPath()));
        selectRow(row2);
        return true;
      }
    } else {
      selectedNode = null;
    }
    return false;
  }

  /**
   * Compares by identity and checks only the root's direct children, so the row object must be the
   * same instance that was used to build the tree.
   */
  private ProfileTreeNode findNodeForRow(int row) {
    ClassHeapStats stats = (ClassHeapStats) treeModel.getSourceModel().getRow(row);
    Enumeration enu = ((DefaultMutableTreeNode) treeModel.getRoot()).children();
    while (enu.hasMoreElements()) {
      ProfileTreeNode node = (ProfileTreeNode) enu.nextElement();
      if (node.getCoreNode() == stats) {
        return node;
      }
    }
    return null;
  }

  /**
   * In tree mode row is a tree-table view row; it is also reported as updated so it repaints
   * before it is scrolled into view.
   */
  public void selectRow(int row) {
    if (isTreeTable()) {
      if (row > -1) {
        Rectangle cellRect = table2.getCellRect(row, 0, true);
        table2.getSelectionModel().setSelectionInterval(row, row);
        ((AbstractTableModel) table2.getModel()).fireTableRowsUpdated(row, row);
        table2.scrollRectToVisible(cellRect);
      } else {
        getController().clearSelection();
      }
    } else {
      super.selectRow(row);
    }
  }

  /**
   * The node's row is looked up before selectedNode is cleared, so that row can still be repainted
   * afterwards.
   */
  public void deactivate() {
    if (isTreeTable()) {
      int rows = -1;
      if (selectedNode != null) {
        rows = table2.getRowForPath(new TreePath(selectedNode.getPath()));
      }
      treeModel.getSourceModel().clearSelection();
      selectedNode = null;
      if (rows > -1) {
        ((AbstractTableModel) table2.getModel()).fireTableRowsUpdated(rows, rows);
      }
    } else {
      super.deactivate();
    }
  }

  protected abstract S createModel4();

  /**
   * Copies the top-level model's sort column and direction to a nested package model before
   * handing it rows, so child lists follow the top-level ordering.
   */
  protected void configureModel(SortableTableModel model, ArrayList<ClassHeapStats> list) {
    SortableTableModel source = getTreeModel().getSourceModel();
    model.setSortColumn(source.getSortColumn());
    model.setSortDescending(source.isSortDescending());
    model.setRows(list);
  }

  protected void createComponents() {
    super.createComponents();

    // A null model leaves the panel without a tree view; the null checks elsewhere depend on this
    // early return.
    S model = createModel4();
    if (model == null) {
      return;
    }
    treeModel = new TreeTableModel<S>(model);
    table2 = new SingleColumnTable(treeModel);
    cellRenderer = createCellRenderer();
    table2.setRendererFactory(cellRenderer);

    if (PlatformInfo.isAquaLookAndFeel()) {
      table2.setRootVisible(false);
    } else {
      table2.setToggleClickCount(1);
    }

    scrollPane2 = new JScrollPane(table2);
    scrollPane2.setBorder(null);
    LookAndFeelUtils.whitenViewport(scrollPane2);

    if (isMultiSelect()) {
      table2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    // The header renderer reads its sort state from the tree's source model, so the icon tracks
    // sortByColumn.
    table2.getTableHeader().setDefaultRenderer(new HeaderRenderer(table2));
  }

  protected void layoutPanel() {
    super.layoutPanel();

    if (treeModel != null) {
      getCardPanel().add(scrollPane2, TREE_TABLE);
      // The tree card is only added here; the flat table card stays in front.
      showCard("table");
    }
  }

  protected void bindListeners() {
    super.bindListeners();

    if (treeModel != null) {
      addListeners(table2, scrollPane2);
    }
  }

  protected RendererFactory createCellRenderer() {
    DefaultRenderer cellRenderer = new DefaultRenderer();
    cellRenderer.setClosedIcon(NodeStats.FOLDER_ICON);
    cellRenderer.setOpenIcon(NodeStats.FOLDER_ICON);
    cellRenderer.setLeafIcon(NodeStats.LEAF_ICON);
    return cellRenderer;
  }

  /**
   * A non-null list becomes the source model's rows; a null list makes the tree model re-sort by
   * col and reuses the model's own rows. Expanded and selected paths are captured from the old
   * tree first, because setRoot replaces every node. Each list element must be a PackageHeapStats.
   * After the new root is set, the layout cache is rebuilt before paths are expanded. selectRow2
   * then updates the remembered node from the model's selected row, and selectPaths, which clears
   * the selection first, reselects the saved paths.
   */
  protected void rebuildTree(ArrayList<? extends Object> list, int col) {
    final TreePath[] expandedPaths = getExpandedPaths();
    final TreePath[] selectedPaths = getSelectedPaths();

    S model = treeModel.getSourceModel();
    if (list != null) { // bulk data
      model.setRows(list);
    } else { // resort of local node
      treeModel.sortByColumn(col);
      list = model.getRows();
    }

    DefaultMutableTreeNode packageRoot = new DefaultMutableTreeNode();
    for (Object coreNode : list) {
      addNodes(packageRoot, (PackageHeapStats) coreNode, model);
    }

    treeModel.setRoot(packageRoot);
    refreshModel();

    expandPaths(expandedPaths);

    ((TreeTableModel2) table2.getModel()).fireTableDataChanged();
    selectRow2(model.getSelectedRow());
    selectPaths(selectedPaths);
  }

  /**
   * Each node records the model that sorts its level: top-level nodes get the source model, and
   * members of a package get that package's table model. The recursion descends into nested
   * PackageHeapStats members.
   */
  private void addNodes(DefaultMutableTreeNode parent, ClassHeapStats node, SortableTableModel source) {
    ProfileTreeNode treeNode = new ProfileTreeNode(node, source);
    parent.add(treeNode);
    if (node instanceof PackageHeapStats) {
      PackageHeapStats packageNode = (PackageHeapStats) node;
      SortableTableModel childModel = (SortableTableModel) packageNode.getTableModel();
      for (Object member : packageNode.getMembers()) {
        addNodes(treeNode, (ClassHeapStats) member, childModel);
      }
    }
  }

  /**
   * Selection is saved before the data-changed event, which can reset it, and the earlier view
   * rectangle is restored only when some saved path could be reselected.
   */
  protected void refreshTable() {
    if (table2 != null) {
      final TreePath[] selectedPaths = getSelectedPaths();
      final Rectangle viewport = getScrollPane().getViewport().getViewRect();
      ((TreeTableModel2) table2.getModel()).fireTableDataChanged();
      if (selectPaths(selectedPaths)) {
        getScrollPane().scrollRectToVisible(viewport);
      }
    }
  }

  /**
   * Rebuilds the tree table's row layout; rebuildTree calls this after setRoot and before
   * expanding the saved paths.
   */
  protected void refreshModel() {
    if (table2 != null) {
      ((TreeTableModel2) table2.getModel()).setupLayoutCache();
    }
  }

  /**
   * Transforms an external TreePath into a local one based on the table rows.
   */
  protected TreePath toLocalPath(TreePath path) {
    // Starting at the current root, each level of the given path is replaced by the child whose
    // core node is equal; element 0, the other tree's root, is skipped. Matching stops at the
    // first level without a match, so the result is the longest matching prefix: for example,
    // root/A/B where B no longer exists maps to root/A' in this tree.
    List list = new ArrayList();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
    list.add(parent);
    Object[] oPath = path.getPath();
    for (int i = 1; i < oPath.length; i++) {
      ProfileTreeNode match = findChildNode((ProfileTreeNode) oPath[i], parent);
      if (match != null) {
        list.add(match);
        parent = match;
      } else {
        break;
      }
    }
    return new TreePath(list.toArray());
  }

  /**
   * Uses equals rather than identity, so nodes built from equal stats in a rebuilt tree still
   * match; returns null when no child matches.
   */
  protected ProfileTreeNode findChildNode(ProfileTreeNode search, DefaultMutableTreeNode parent) {
    ClassHeapStats stats = search.getCoreNode();
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      ProfileTreeNode node = (ProfileTreeNode) parent.getChildAt(i);
      if (node.getCoreNode().equals(stats)) {
        return node;
      }
    }
    return null;
  }

  protected S getModel2() {
    if (isTreeTable()) {
      return treeModel.getSourceModel();
    } else {
      return super.getModel2();
    }
  }

  /**
   * Writes one HTML row per tree-table row, taking columns from the flat table's column model and
   * values through treeModel, so nested rows are read from their own source models.
   */
  protected void writeRows(PrintWriter writer, File imageDir) {
    if (isTreeTable()) {
      int rowCount = table2.getModel().getRowCount();
      TableColumnModel colModel = getTable().getColumnModel();
      int colCount = colModel.getColumnCount();

      HtmlTableCellWriter cellWriter = new HtmlTableCellWriter(colCount);
      for (int row = 0; row < rowCount; row++) {
        writer.print("<tr>");
        for (int col = 0; col < colCount; col++) {
          TableColumn column = colModel.getColumn(col);
          final int columnIndex = column.getModelIndex();
          TreePath path = table2.getPathForRow(row);
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
          Object value = treeModel.getValueAt(node, columnIndex);
          JComponent cellRendererComponent;
          int indent = 0;
          TableCellRenderer cellRenderer = treeModel.getSourceModel().getCellRenderer(columnIndex);
          if (cellRenderer == null) {
            // Columns with no source renderer are drawn by the tree renderer and indented by path
            // length minus 2, e.g. 0 for a top-level node under the root and 1 for one of its
            // members.
            indent = path.getPathCount() - 2;
            cellRendererComponent =
                (JComponent) this.cellRenderer.getRendererComponent(table2, value, false, false, node.isLeaf(), row,
                    false);
          } else {
            cellRendererComponent =
                (JComponent) cellRenderer.getTableCellRendererComponent(table2, value, false, false, row, columnIndex);
          }
          if (cellRendererComponent instanceof JLabel) {
            cellWriter.writeLabelCell((JLabel) cellRendererComponent, writer, imageDir, indent);
          } else if (cellRendererComponent instanceof JPanel) {
            cellWriter.writePanel((JPanel) cellRendererComponent, writer, imageDir);
          } else {
            // Any other component type becomes an empty cell, so every row keeps colCount cells.
            writer.print("<td>&nbsp;</td>");
          }
        }
        writer.print("</tr>\n");
      }
    } else {
      super.writeRows(writer, imageDir);
    }
  }

  /**
   * True only while the tree card is current; each override that branches on this falls back to
   * the parent otherwise.
   */
  private boolean isTreeTable() {
    return getCurrentCard().equals(TREE_TABLE);
  }
}
