/*
 * A JTree that lays its first-level rows out in table columns, using a JTable of which only the
 * header is shown. Construction runs setupColumns, createTable and installListeners in that order:
 * the column model gets a fixed-width leading column, the table and its CellStyleTableHeader share
 * that model, and once the tree sits in a scroll pane the header becomes the pane's column header.
 * Rows are drawn by TreeTableRenderer, which reads the table's column widths. When the viewport
 * width or the column set changes, the table is laid out again and first-level nodes are marked
 * changed so JTree measures their rows anew.
 */
package com.welneria.framework.gui.treetable;

import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.search.BaseTree;
import com.welneria.framework.gui.rollover.TreeRolloverController;
import com.formdev.flatlaf.util.UIScale;
import com.jidesoft.grid.CellStyleTableHeader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeTable2 extends BaseTree {
   /**
    * Shared by the hidden table and its header; subclasses supply it through createColumnModel and
    * the leading column is added to it.
    */
   private TableColumnModel columnModel;

   private JTable table;

   private TreeTableRenderer treeCellRenderer;

   /**
    * Parent width last pushed to the table; starts at 0 so the first non-zero viewport width
    * triggers a layout.
    */
   private int lastWidth;

   /**
    * User scale factor the current column widths correspond to; updateScale rescales by the ratio
    * to a new factor.
    */
   private float scaleFactor = 1.0F;

   public TreeTable2(TreeModel model) {
      this(model, true);
   }

   /**
    * With buildUi false nothing is built: columnModel, table and listeners stay absent until
    * initComponents runs.
    */
   protected TreeTable2(TreeModel model, boolean buildUi) {
      super(model);
      if (buildUi) {
         this.initComponents();
      }
   }

   /**
    * Order matters: createTable attaches the column model made by setupColumns, and
    * installListeners needs the table header.
    */
   protected void initComponents() {
      this.setupColumns();
      this.createTable();
      this.installListeners();
   }

   @Override
   protected TreeRolloverController createSelectionHandler() {
      return new TreeTableHighlighter(this);
   }

   public JTable getTable() {
      return this.table;
   }

   public TreeTableRenderer getTreeCellRenderer() {
      return this.treeCellRenderer;
   }

   protected abstract TableColumnModel createColumnModel();

   protected TreeCellRenderer createDefaultRenderer() {
      return new DefaultTreeCellRenderer();
   }

   protected TreeTableRenderer createTreeTableRenderer(TreeTable2 treeTable, TreeCellRenderer renderer) {
      return new TreeTableRenderer(treeTable, renderer);
   }

   protected void setupColumns() {
      this.columnModel = this.createColumnModel();
      // fixed-width leading column that covers the tree handles and indentation
      TableColumn sacrificialColumn = new TableColumn(-1);
      // Its model index of -1 matches no model column, and TreeTableRenderer skips view index 0,
      // so this column never gets a label.
      sacrificialColumn.setIdentifier(sacrificialColumn);
      int indentWidth = this.getIndentWidth();
      // Width is 24 plus the tree indent when isIndentColumnVisible is true, e.g. 24 + (7 + 11) =
      // 42; min, max and preferred are all pinned to it so resizing cannot change it.
      int shouldShowSacrificialColumn = 24 + (this.isIndentColumnVisible() ? indentWidth : 0);
      sacrificialColumn.setWidth(shouldShowSacrificialColumn);
      sacrificialColumn.setMaxWidth(shouldShowSacrificialColumn);
      sacrificialColumn.setMinWidth(shouldShowSacrificialColumn);
      sacrificialColumn.setPreferredWidth(shouldShowSacrificialColumn);
      this.columnModel.addColumn(sacrificialColumn);
      // addColumn appends, so the column is moved to view index 0.
      this.columnModel.moveColumn(this.columnModel.getColumnIndex(sacrificialColumn), 0);
      // Columns from createColumnModel are treated as sized for scale 1.0 and scaled here if
      // another user scale is active.
      this.updateScale();
   }

   @Override
   public void updateUI() {
      super.updateUI();
      // updateUI can run from JTree's constructor before setupColumns, so the null check skips
      // scaling then.
      if (this.columnModel != null) {
         this.updateScale();
         this.table.doLayout();
      }

   }

   // Rescales all column widths when the user scale factor has changed
   private void updateScale() {
      float newScaleFactor = UIScale.getUserScaleFactor();
      if (this.scaleFactor != newScaleFactor) {
         this.onScaleChange();
         // Example: going from 1.0 to 1.5 turns a preferred width of 80 into 120; results are
         // truncated to int.
         float zoomFactor = newScaleFactor / this.scaleFactor;
         this.scaleFactor = newScaleFactor;
         int columnCount = this.columnModel.getColumnCount();

         for(int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
            TableColumn column = this.columnModel.getColumn(columnIndex);
            int minWidth = column.getMinWidth();
            // TableColumn.setMaxWidth never goes below the current minimum, so the minimum is
            // zeroed first to let the maximum shrink when zoomFactor is below 1.
            column.setMinWidth(0);
            int maxWidth = column.getMaxWidth();
            // An unlimited maximum stays unlimited; scaling Integer.MAX_VALUE would overflow.
            if (maxWidth != Integer.MAX_VALUE) {
               column.setMaxWidth((int)((float)maxWidth * zoomFactor));
            }

            // Minimum and maximum are set before preferred and current width, which TableColumn
            // clamps into that range.
            column.setMinWidth((int)((float)minWidth * zoomFactor));
            column.setPreferredWidth((int)((float)column.getPreferredWidth() * zoomFactor));
            column.setWidth((int)((float)column.getWidth() * zoomFactor));
         }

      }
   }

   private void onScaleChange() {
   }

   private int getIndentWidth() {
      // UIManager.getInt gives 0 for a missing key, so an unset indent adds nothing.
      int leftChildIndent = UIManager.getInt("Tree.leftChildIndent");
      int rightChildIndent = UIManager.getInt("Tree.rightChildIndent");
      return leftChildIndent + rightChildIndent;
   }

   protected boolean isIndentColumnVisible() {
      return true;
   }

   protected void createTable() {
      // Adding or removing a column relays out the table and refreshes the tree rows so their
      // widths follow.
      this.table = new JTable() {
         @Override
         public void columnAdded(TableColumnModelEvent e) {
            super.columnAdded(e);
            TreeTable2.this.refreshLayout();
         }

         @Override
         public void columnRemoved(TableColumnModelEvent e) {
            super.columnRemoved(e);
            TreeTable2.this.refreshLayout();
         }

         @Override
         protected void resizeAndRepaint() {
            if (this.isShowing()) {
               super.resizeAndRepaint();
            }

         }
      };
      // invisible parent that lets the table be laid out without being displayed
      JComponent container = new JComponent() {
         @Override
         public Container getParent() {
            // Redirecting getParent makes lookups that climb from the table reach the tree;
            // isValidateRoot stops revalidation from climbing further.
            return TreeTable2.this;
         }

         @Override
         public boolean isValidateRoot() {
            return true;
         }
      };
      // The table holds no rows; its model only reports as many columns as the column model has.
      this.table.setModel(new DefaultTableModel() {
         @Override
         public int getColumnCount() {
            return TreeTable2.this.columnModel.getColumnCount();
         }
      });
      this.table.setColumnModel(this.columnModel);
      // Mode 2 is JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS: resizing a column takes space from the
      // columns after it.
      this.table.setAutoResizeMode(2);
      this.table.setTableHeader(new CellStyleTableHeader(this.columnModel) {
         @Override
         public void columnMarginChanged(ChangeEvent e) {
            // A column resize only needs repainting, since tree rows read column widths each time
            // they are rendered.
            this.repaint();
            TreeTable2.this.repaint();
         }

         @Override
         public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // The header is stretched to its parent's width so it spans the scroll pane's column
            // header viewport.
            size.width = this.getParent().getWidth();
            return size;
         }
      });
      // Reordering stays off so the leading column keeps view index 0, which the renderer and the
      // highlighter rely on.
      this.table.getTableHeader().setReorderingAllowed(false);
      this.setShowsRootHandles(true);
      // With the root hidden, first-level nodes are rows with path count 2, the level laid out in
      // columns.
      this.setRootVisible(false);
      // TreeTableRenderer reads getTable() in its constructor, so it is created only after the
      // table field is set.
      this.treeCellRenderer = this.createTreeTableRenderer(this, this.createDefaultRenderer());
      this.setCellRenderer(this.treeCellRenderer);
      // The container is made displayable before the table is added to it.
      container.addNotify();
      container.add(this.table);
      this.fireNodesChanged();
      this.setRowHeight(LafMetrics.getRowHeight());
      // Records the current scale so a later updateScale does not rescale widths already scaled in
      // setupColumns.
      this.scaleFactor = UIScale.getUserScaleFactor();
   }

   protected void installListeners() {
      this.addHierarchyListener((e) -> {
         // Flag 1 is HierarchyEvent.PARENT_CHANGED; only a viewport parent triggers installing the
         // header.
         if ((e.getChangeFlags() & 1L) != 0L) {
            Container container = e.getChangedParent();
            if (container instanceof JViewport) {
               this.updateColumnHeader((JViewport)container);
            }
         }

      });
      JTableHeader header = this.getTable().getTableHeader();
      header.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // Clicks are reported as model indices; the leading column's model index is -1, so a
            // click on it calls onHeaderClick(-1).
            int clickedView = header.columnAtPoint(e.getPoint());
            if (clickedView > -1) {
               int clickedModel = TreeTable2.this.getTable().convertColumnIndexToModel(clickedView);
               TreeTable2.this.onHeaderClick(clickedModel);
            }

         }
      });
   }

   protected void onHeaderClick(int column) {
   }

   @Override
   public Dimension getPreferredSize() {
      // The table width is synced only once the parent has a real width.
      if (this.getParent().getWidth() > 0) {
         this.syncViewportWidth();
      }

      Dimension size = super.getPreferredSize();
      // Width is the largest of parent width, tree width and total column width, so the tree never
      // reports less than the columns need.
      size.width = Math.max(this.getParent().getWidth(), Math.max(size.width, this.table.getColumnModel().getTotalColumnWidth()));
      return size;
   }

   @Override
   public boolean getScrollableTracksViewportWidth() {
      int parentWidth = this.getParent().getWidth();
      // Tracks the viewport only if the widest nested row and the sum of minimum column widths
      // both fit; otherwise the tree keeps its width and scrolls horizontally.
      return this.getMaxRowWidth() <= parentWidth && this.getMinColumnsWidth() <= parentWidth;
   }

   private int getMinColumnsWidth() {
      TableColumnModel columnModel = this.table.getColumnModel();
      int columnCount = columnModel.getColumnCount();
      int width = 0;

      for(int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
         width += columnModel.getColumn(columnIndex).getMinWidth();
      }

      return width;
   }

   // Widest rendered row below the first tree level, including its indentation
   private int getMaxRowWidth() {
      int rowCount = this.getRowCount();
      int treeWidth = 0;

      for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
         TreePath path = this.getPathForRow(rowIndex);
         int pathCount = path.getPathCount();
         // First-level rows are sized by the columns, so only deeper rows are measured; path count
         // 3 with an indent of 18 gives 36 plus the renderer width.
         if (pathCount > 2) {
            Component renderer = this.getCellRenderer().getTreeCellRendererComponent(this, path.getLastPathComponent(), false, true, false, 0, false);
            int width = this.getIndentWidth() * (pathCount - 1) + renderer.getPreferredSize().width;
            treeWidth = Math.max(treeWidth, width);
         }
      }

      return treeWidth;
   }

   private void syncViewportWidth() {
      int curWidth = this.getParent().getWidth();
      // Runs only on a width change, since each sync relays out the table and refreshes every
      // first-level row.
      if (this.lastWidth != curWidth) {
         this.lastWidth = curWidth;
         this.table.setSize(curWidth, this.getParent().getHeight());
         this.table.doLayout();
         this.fireNodesChanged();
      }
   }

   private void fireNodesChanged() {
      // The tree model must be a DefaultTreeModel; every child of the root is marked changed, and
      // a childless root gives an empty array.
      DefaultTreeModel model = (DefaultTreeModel)this.getModel();
      TreeNode root = (TreeNode)model.getRoot();
      int[] indices = new int[root.getChildCount()];
      Arrays.setAll(indices, (i) -> {
         return i;
      });
      model.nodesChanged(root, indices);
   }

   private void updateColumnHeader(JViewport viewport) {
      // Assumes the viewport's parent is a JScrollPane.
      JScrollPane scrollPane = (JScrollPane)viewport.getParent();
      scrollPane.setColumnHeaderView(this.table.getTableHeader());
   }

   private void refreshLayout() {
      this.table.doLayout();
      this.fireNodesChanged();
   }

   public void setColumnVisible(TableColumn column, boolean visible) {
      this.setColumnVisible(column, visible, -1);
   }

   public void setColumnVisible(TableColumn column, boolean visible, int index) {
      TableColumnModel columnModel = this.table.getColumnModel();
      boolean columnPresent = this.containsColumn(column);
      // Marked dirty even when nothing changes, so the renderer rebuilds its labels at its next
      // rendering.
      this.treeCellRenderer.markDirty();
      if (visible) {
         if (!columnPresent) {
            columnModel.addColumn(column);
            // index is a view position counting the leading column at 0; -1 leaves the column at
            // the end.
            if (index >= 0) {
               columnModel.moveColumn(columnModel.getColumnCount() - 1, index);
            }

            this.treeCellRenderer.rebuildColumns();
         }
      } else if (columnPresent) {
         columnModel.removeColumn(column);
         this.treeCellRenderer.rebuildColumns();
      }

   }

   private boolean containsColumn(TableColumn column) {
      // Columns are compared by identity, not equals.
      Enumeration columns = this.table.getColumnModel().getColumns();

      TableColumn tableColumn;
      do {
         if (!columns.hasMoreElements()) {
            return false;
         }

         tableColumn = (TableColumn)columns.nextElement();
      } while(tableColumn != column);

      return true;
   }
}
