/*
 * Renders a tree row as a horizontal strip of labels, one per table column after the leading one,
 * each sized to its column so the row lines up under the header. Nodes must be
 * DefaultMutableTreeNodes; a row whose user object is an Object[] gets the column layout, element
 * i going to the column of model index i, and any other node goes to treeRenderer. Labels are
 * rebuilt from the table's column model on construction, in refreshUi, from
 * TreeTable2.setColumnVisible, or at the next rendering after markDirty.
 */
package com.welneria.framework.gui.treetable;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.RendererStyler;
import com.welneria.framework.gui.TooltipProvider;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class TreeTableRenderer extends RendererStyler.IconTreeCellRenderer implements TooltipProvider {
   private static final int firstColumn = 1;

   private JTable table;

   /**
    * Renderer per column, keyed by model index; display order comes from the add order in
    * rebuildColumns, not from this map.
    */
   private Map<Integer, TableCellRenderer> cellRenderers = new HashMap<>();

   private TreeTable2 treeTable;

   private TreeCellRenderer treeRenderer;

   private boolean needsRebuild;

   public TreeTableRenderer(TreeTable2 treeTable, TreeCellRenderer treeRenderer) {
      this.treeTable = treeTable;
      this.treeRenderer = treeRenderer;
      this.table = treeTable.getTable();
      // Axis 0 is BoxLayout.X_AXIS.
      this.setLayout(new BoxLayout(this, 0));
      this.rebuildColumns();
   }

   // Creates one label per visible column, skipping the leading indent column
   public void rebuildColumns() {
      this.removeAll();
      this.cellRenderers.clear();
      TableColumnModel columnModel = this.table.getColumnModel();

      for(int columnIndex = 1; columnIndex < columnModel.getColumnCount(); ++columnIndex) {
         TableColumn column = columnModel.getColumn(columnIndex);
         // Making the model index the identifier lets getTreeCellRendererComponent find the column
         // with table.getColumn(modelIndex).
         column.setIdentifier(column.getModelIndex());
         // A column's own cell renderer serves as its label, so it must be a JLabel; columns
         // without one get a new StyledTableCellRenderer.
         TableCellRenderer renderer = column.getCellRenderer();
         if (renderer == null) {
            renderer = this.createColumnRenderer();
         }

         this.cellRenderers.put(column.getModelIndex(), renderer);
         JLabel label = (JLabel)renderer;
         label.setOpaque(false);
         this.add(label);
         // A scaled 1 px gap follows each label; label widths are one less than their column to
         // leave room for it.
         this.add(Box.createHorizontalStrut(GuiUtils.scaleInt(1)));
      }

   }

   protected TableCellRenderer createColumnRenderer() {
      return new StyledTableCellRenderer();
   }

   public TreeTable2 getTreeTable() {
      return this.treeTable;
   }

   @Override
   protected JLabel getMainLabel() {
      // Expects a visible column with model index 0; its label sets the row height.
      return (JLabel)this.cellRenderers.get(0);
   }

   @Override
   public void refreshUi() {
      super.refreshUi();
      // Each label is made non-opaque again after its UI update, then labels are rebuilt from the
      // current columns.
      this.table.updateUI();

      for (TableCellRenderer renderer : this.cellRenderers.values()) {
         if (renderer instanceof JComponent) {
            JComponent component = (JComponent)renderer;
            SwingUtilities.updateComponentTreeUI(component);
            component.setOpaque(false);
         }
      }

      this.rebuildColumns();
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object nodeO, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // A rebuild requested by markDirty happens here, before any label is used.
      if (this.needsRebuild) {
         this.rebuildColumns();
         this.needsRebuild = false;
      }

      if (nodeO == null) {
         return this;
      } else {
         Object node = this.getNodeValue(nodeO, tree);
         if (node instanceof Object[]) {
            Object[] data = (Object[])node;
            RendererStyler.setCellForeground(this, tree, selected);
            super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus);

            for (Map.Entry<Integer, TableCellRenderer> entry : this.cellRenderers.entrySet()) {
               TableCellRenderer renderer = entry.getValue();
               Integer columnIndex = entry.getKey();
               // Elements missing from data become null, e.g. a 2-element array in a column of
               // model index 3.
               Object columnValue = columnIndex < data.length ? this.getColumnValue(tree, nodeO, columnIndex, data[columnIndex]) : null;
               renderer.getTableCellRendererComponent(this.table, columnValue, false, false, row, columnIndex);
               JLabel label = (JLabel)renderer;
               // All labels take this component's foreground, set by setCellForeground above for
               // the selection state.
               label.setForeground(this.getForeground());
               label.setEnabled(tree.isEnabled());
               // Preferred size is cleared so the label reports its natural height before its
               // width is fixed.
               label.setPreferredSize(null);
               if (label instanceof StyledTableCellRenderer) {
                  StyledTableCellRenderer stcr = (StyledTableCellRenderer)label;
                  stcr.setIgnoreColorSettings(selected);
               }

               // fix each label to the width of its table column
               Dimension labelSize = label.getPreferredSize();
               // Width is the column width less 1 for the gap; the model-0 label is widened by
               // icon and gap, e.g. 100, 16 and 4 give 99 + 20 = 119.
               labelSize.width = this.table.getColumn(columnIndex).getWidth() - 1;
               if (columnIndex == 0) {
                  Icon icon;
                  if ((icon = label.getIcon()) != null) {
                     labelSize.width += icon.getIconWidth() + label.getIconTextGap();
                  }
               }

               label.setPreferredSize(labelSize);
               label.setMinimumSize(labelSize);
               label.setMaximumSize(labelSize);
               label.setSize(labelSize);
            }

            // Laying out now makes the labels take their new sizes before JTree paints this
            // component.
            this.invalidate();
            this.validate();
            return this;
         } else {
            return this.treeRenderer.getTreeCellRendererComponent(tree, nodeO, selected, expanded, leaf, row, hasFocus);
         }
      }
   }

   public void setTreeRenderer(TreeCellRenderer treeRenderer) {
      this.treeRenderer = treeRenderer;
   }

   protected TreeCellRenderer getTreeRenderer() {
      return this.treeRenderer;
   }

   @Override
   public String getToolTipText(TreePath path, Rectangle bounds, MouseEvent event) {
      return null;
   }

   @Override
   public Dimension getPreferredSize() {
      // One pixel per column for the gaps plus each label's preferred width.
      int width = this.cellRenderers.size() * 1;

      for (TableCellRenderer r : this.cellRenderers.values()) {
         width += ((JLabel)r).getPreferredSize().width;
      }

      return new Dimension(width, this.getMainLabel().getPreferredSize().height);
   }

   protected JComponent getColumnRenderer(int columnIndex) {
      return (JComponent)this.cellRenderers.get(columnIndex);
   }

   protected JTable getTable() {
      return this.table;
   }

   public Object getNodeValue(Object nodeO, JTree tree) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodeO;
      // Any node that is not a DefaultMutableTreeNode fails this cast.
      return node.getUserObject();
   }

   public Collection<TableCellRenderer> getColumnRenderers() {
      return this.cellRenderers.values();
   }

   /**
    * Hook for subclasses to change a column's raw value; by default the array element is shown as
    * is.
    */
   protected Object getColumnValue(JTree tree, Object node, int column, Object columnData) {
      return columnData;
   }

   public void markDirty() {
      this.needsRebuild = true;
   }
}
