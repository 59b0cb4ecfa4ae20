/*
 * Supplies the tooltip text to show at a given point.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Point;

public interface ToolTipProvider {
    String getToolTipText(Point p);
}
