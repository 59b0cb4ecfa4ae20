/*
 * Renders object tree nodes. Leaves show the node's own icon, branches show folder icons, and
 * labels may be styled text.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.tree.TreeCellLabelRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;

import javax.swing.JTree;

public class ObjectNameTreeCellRenderer extends TreeCellLabelRenderer
{
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // Icons are set on every call because the one renderer serves all rows. Every node value must
    // be an ObjectNameNode, or this cast throws ClassCastException.
    setLeafIcon(((ObjectNameNode)value).getIcon());
    setClosedIcon(Icons.FOLDER_CLOSED);
    setOpenIcon(Icons.FOLDER_OPEN);
    return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  }

  @Override
  protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Clears the style ranges left from the previous row. Styled text is parsed by
    // StyledLabelBuilder, plain text is set directly, and null text shows as empty.
    clearStyleRanges();
    ObjectNameNode node = (ObjectNameNode)value;
    String text = node.getText();
    if (text != null) {
      if (node.isStyled())
        StyledLabelBuilder.setStyledText(this, text);
      else {
        setText(text);
      }
    }
    else setText("");
  }
}
