package com.nortatec;

import java.awt.Point;

/**
 * allows for displaying tooltips in ScrollPanel, requires painter being able to get label from mouse
 * position
 */
public interface TooltipProvider
{
  /**
   * returns tooltip text for supplied position
   * @param position mouse position in content coordinates
   * @return tooltip text
   */
  String getTooltipText(Point position);
}
