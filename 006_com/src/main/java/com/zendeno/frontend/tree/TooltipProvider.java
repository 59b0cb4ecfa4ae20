/*
 * Lets a component supply tooltip text for a mouse event within a given rectangle.
 */
package com.zendeno.frontend.tree;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public interface TooltipProvider
{

    public abstract String getTooltipText(MouseEvent mouseevent, Rectangle rectangle);
}
