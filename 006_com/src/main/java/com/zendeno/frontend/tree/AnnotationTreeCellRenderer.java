/*
 * Renders tree cells with the highlighting base renderer, then replaces the icon with one of two
 * annotation images for ProtocolNode and PayloadNode values. Other nodes keep the icon the base
 * renderer set.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.tree.ProtocolNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public abstract class AnnotationTreeCellRenderer extends HighlightTreeCellRenderer
{
  public static final Icon annotationContainerIcon = FrontendUtil.loadImage ("annotation_container_16.png");
  public static final Icon annotationIcon = FrontendUtil.loadImage ("annotation_16.png");

  @Override
  public Component getTreeCellRendererComponent (JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // The base call runs first so the icon set below overrides its choice; the renderer returns
    // itself because Swing reuses one component to paint every cell.
    super.getTreeCellRendererComponent (tree, value, isSelected, expanded, leaf, row, hasFocus);

    if (value instanceof ProtocolNode)
    {
      setIcon (annotationContainerIcon);
    }
    else if (value instanceof PayloadNode)
    {
      setIcon (annotationIcon);
    }

    return this;
  }
}
