/*
 * Renders ObjectNode values. Leaves show the node's own icon, non-leaves show the common folder
 * icons, and the label is drawn as styled text when the node reports isBold.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;

import javax.swing.JTree;

public class ObjectTreeCellRenderer extends SearchTreeCellRenderer {
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Assumes every value in the tree is an ObjectNode; any other node type fails with a
    // ClassCastException.
    ObjectNode node = (ObjectNode) value;
    // The icons are set before the superclass call so that it uses them for this row.
    setLeafIcon(node.getIcon());
    setClosedIcon(CommonIcons.folderClosedIcon);
    setOpenIcon(CommonIcons.folderOpenIcon);
    return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  }

  @Override
  protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // The renderer is reused for every row, so style ranges from the previous row are cleared
    // first.
    clearStyleRanges();
    ObjectNode node = (ObjectNode) value;
    String text = node.getLabel();
    if (text != null) {
      if (node.isBold()) {
        StyledLabelBuilder.setStyledText(this, text);
      } else {
        setText(text);
      }
    } else {
      // A null label shows as empty text instead of the node's toString.
      setText("");
    }
  }
}
