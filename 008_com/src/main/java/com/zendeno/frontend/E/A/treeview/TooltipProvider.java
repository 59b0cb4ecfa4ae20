package com.zendeno.frontend.E.A.treeview;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * A TooltipProvider provides tool tip texts for tree nodes.
 */
public interface TooltipProvider {

  /**
   * Return the tool tip text to show when the mouse pointer hovers above a node of the tree.
   *
   * @param e         The mouse event
   * @param cellRect  The rectangle of the cell for which this text should be returned.
   * @return The tool tip text
   */
  public String getToolTipText (MouseEvent e, Rectangle cellRect);
}
