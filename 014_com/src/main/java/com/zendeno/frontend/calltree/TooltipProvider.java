/*
 * Returns tooltip text for a mouse event over the given area.
 */
package com.zendeno.frontend.calltree;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public interface TooltipProvider
{
    String getToolTipText(MouseEvent mouseEvent, Rectangle rectangle);
}
