/*
 * Supplies tooltip text for a point; ScrollPane registers a view for tooltips when its painter
 * implements this.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Point;

public interface TooltipProvider {

  String getToolTipText(Point point);
  
}
