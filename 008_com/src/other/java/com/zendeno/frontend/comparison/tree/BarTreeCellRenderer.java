/*
 * Tree cell renderer that replaces the superclass icon with a bar icon on comparison nodes.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.frontend.E.A.treeview.NodeIcons;

import java.awt.Component;

import javax.swing.JTree;

public class BarTreeCellRenderer extends NodeIcons {
   private NodeBarIcon barIcon;

   public BarTreeCellRenderer(ComparisonModel view) {
      this.barIcon = new NodeBarIcon(view);
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      if (value instanceof ComparisonTreeNode) {
         ComparisonTreeNode node = (ComparisonTreeNode)value;
         // One NodeBarIcon is shared by all rows and is pointed at each node just before that row
         // paints.
         this.barIcon.setNode(node);
         this.setIcon(this.barIcon);
      }

      return this;
   }
}
