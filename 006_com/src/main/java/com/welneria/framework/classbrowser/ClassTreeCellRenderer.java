/*
 * Draws class tree nodes with the highlighting of the parent renderer, then replaces the icon:
 * directory nodes get the package icon and all other nodes the class icon.
 */
package com.welneria.framework.classbrowser;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;

public class ClassTreeCellRenderer extends HighlightTreeCellRenderer
{
   private Icon packageIcon;
   private Icon classIcon;

   public void setPackageIcon(Icon icon)
   {
      packageIcon = icon;
   }

   public void setClassIcon(Icon icon)
   {
      classIcon = icon;
   }

   public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      // The superclass sets up the label first, so only the icon is overridden here.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
            hasFocus);
      // Every value must be a TreeDirectoryNode; any other node type fails this cast.
      TreeDirectoryNode node = (TreeDirectoryNode)value;
      if (node.isDirectory())
      {
         setIcon(packageIcon);
      }
      else
      {
         setIcon(classIcon);
      }
      return this;
   }
}
