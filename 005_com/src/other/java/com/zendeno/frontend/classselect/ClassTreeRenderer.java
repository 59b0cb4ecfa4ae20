/*
 * Tree cell renderer that keeps the search renderer's text and highlighting and only replaces the
 * icon according to the node's type. A ClassRootNode shows the array-container icon in array trees
 * and the package icon otherwise. A NamedTreeNode shows the array icon and a MethodGroupNode the
 * class icon. Any other node keeps the icon the superclass chose.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.zendeno.core.response.tree.ClassRootNode;
import com.zendeno.core.response.tree.MethodGroupNode;
import com.zendeno.core.response.tree.NamedTreeNode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class ClassTreeRenderer extends SearchTreeCellRenderer {
   /**
    * Loaded once and shared by every renderer instance.
    */
   private static final Icon ARRAY_ICON = DialogUtil.getIcon("array_16.png");
   private static final Icon ARRAY_CONTAINER_ICON = DialogUtil.getIcon("array_container_16.png");
   private boolean arrays;

   public ClassTreeRenderer(boolean arrays) {
      this.arrays = arrays;
   }

   @Override
   public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus
   ) {
      // The superclass runs first so its text and search highlighting are in place before the icon
      // is overridden.
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      // The checks run in this order, so a node matching an earlier type never reaches a later
      // branch.
      if (value instanceof ClassRootNode) {
         if (this.arrays) {
            this.setIcon(ARRAY_CONTAINER_ICON);
         } else {
            this.setIcon(NodeIcons.packageIcon);
         }
      } else if (value instanceof NamedTreeNode) {
         this.setIcon(ARRAY_ICON);
      } else if (value instanceof MethodGroupNode) {
         this.setIcon(NodeIcons.classIcon);
      }

      return this;
   }
}
