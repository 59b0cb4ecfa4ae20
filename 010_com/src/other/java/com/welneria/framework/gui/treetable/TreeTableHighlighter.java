/*
 * Extends tree rollover handling so that on first-level rows the rollover covers only the table
 * column under the mouse and shows that column's label. hoverColumn is updated on each row change
 * and reset to -1 when cleared; deeper rows get -2 and keep the plain row rollover. Moving between
 * columns of one row counts as a new rollover and clears the old one.
 */
package com.welneria.framework.gui.treetable;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.RendererStyler;
import com.welneria.framework.gui.rollover.TreeRolloverController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class TreeTableHighlighter extends TreeRolloverController {
   private static final int NO_COLUMN = -2;

   private TreeTable2 treeTable;

   private DefaultTreeCellRenderer leafRenderer;

   /**
    * View column under the mouse: -2 on rows that are not first-level, -1 when cleared or outside
    * every column.
    */
   private int hoverColumn;

   public TreeTableHighlighter(TreeTable2 treeTable) {
      super(treeTable);
      this.treeTable = treeTable;
      this.setHoverDelay(1);
      this.leafRenderer = new DefaultTreeCellRenderer();
      // Pre-rendered once as a selected, focused leaf with an 18x18 blank icon;
      // createPopupComponent returns it for selected rows.
      this.leafRenderer.setLeafIcon(new BlankIcon(18, 18));
      this.leafRenderer.getTreeCellRendererComponent(treeTable, "", true, true, true, 0, true);
   }

   @Override
   protected void setRolloverRow(int newRow, int rowX, int rowY) {
      super.setRolloverRow(newRow, rowX, rowY);
      this.hoverColumn = this.getHoveredColumn(newRow, rowX, rowY);
   }

   @Override
   protected boolean isValidNewRow(int newRow, int rowX, int rowY) {
      int newHoverColumn = this.getHoveredColumn(newRow, rowX, rowY);
      // Also valid when only the column changed to a real one, e.g. moving from column 2 to 3 of
      // the same row.
      return super.isValidNewRow(newRow, rowX, rowY) || this.hoverColumn != newHoverColumn && newHoverColumn >= 0;
   }

   @Override
   protected boolean shouldClearRow(int newRow, int rowX, int rowY) {
      int newHoverColumn = this.getHoveredColumn(newRow, rowX, rowY);
      // Clears on any column change and whenever the mouse is outside every column; on deeper rows
      // both values are -2, so only super decides.
      return super.shouldClearRow(newRow, rowX, rowY) || this.hoverColumn != newHoverColumn || newHoverColumn == -1;
   }

   @Override
   protected void clearRollover() {
      super.clearRollover();
      this.hoverColumn = -1;
   }

   @Override
   protected Rectangle getVisibleBounds() {
      return this.hoverColumn == -2 ? super.getVisibleBounds() : this.getRowBounds();
   }

   // Restricts the row bounds to the hovered table column
   @Override
   protected Rectangle getRowBounds() {
      Rectangle bounds = super.getRowBounds();
      if (this.hoverColumn >= 0) {
         JTable table = this.treeTable.getTable();
         // Only x and width of the table cell are used; y and height come from the tree row.
         Rectangle bounds2 = table.getCellRect(0, this.hoverColumn, false);
         bounds2.y = bounds.y;
         bounds2.height = bounds.height;
         // When the model-0 label has an icon, view column 1 is shifted to start at the row's x: a
         // 42 px leading column and row x 20 give a shift of 22.
         if (this.hoverColumn == 1 && ((JLabel)this.treeTable.getTreeCellRenderer().getColumnRenderer(0)).getIcon() != null) {
            bounds2.translate(-(table.getColumnModel().getColumn(0).getWidth() - bounds.x), 0);
         }

         return bounds2;
      } else {
         return bounds;
      }
   }

   @Override
   protected Component createRolloverComponent() {
      if (this.hoverColumn >= 0) {
         // super still runs, but its component is replaced by the column's label.
         super.createRolloverComponent();
         // hoverColumn - 1 is used as the renderer's model-index key, which fits when model
         // indices follow view order after the leading column.
         JComponent defaultComponent = this.treeTable.getTreeCellRenderer().getColumnRenderer(this.hoverColumn - 1);
         if (defaultComponent != null) {
            // The renderer pins each label's size to its column; clearing it lets the rollover
            // show the label at natural size.
            defaultComponent.setPreferredSize(null);
            defaultComponent.setMinimumSize(null);
            defaultComponent.setMinimumSize(null);
            prepareComponent(defaultComponent, this.treeTable);
         }

         return defaultComponent;
      } else {
         return super.createRolloverComponent();
      }
   }

   @Override
   protected JComponent createPopupComponent() {
      return this.hoverColumn >= 0 && this.isRolloverRowSelected() ? this.leafRenderer : null;
   }

   @Override
   protected Color getTreeBackground() {
      return RendererStyler.getBackgroundColor(this.getTree(), this.isRolloverRowSelected());
   }

   // Table column under the point for first-level rows, otherwise -2
   private int getHoveredColumn(int newRow, int rowX, int rowY) {
      TreePath path = this.getTree().getPathForRow(newRow);
      int newHoverColumn;
      // Path count 2 is a child of the hidden root; columnAtPoint uses only rowX.
      if (path != null && path.getPathCount() == 2) {
         newHoverColumn = this.treeTable.getTable().columnAtPoint(new Point(rowX, rowY));
      } else {
         newHoverColumn = -2;
      }

      return newHoverColumn;
   }
}
