package com.nortatec;

import java.awt.Dimension;

/**
 * painter of the scrollable content of a scroll panel
 */
public interface SizedView extends Painter
{
  /**
   * Full size of the scrollable content in pixels.
   */
  Dimension getContentSize();
  int getScrollUnit(int orientation);
  int getBlockUnit(int orientation);
  void setContentSize(int width, int height);
  /**
   * When true, the content size follows the view width and the horizontal bar is kept hidden.
   */
  boolean isFitWidth();
  boolean isFitHeight();  
}
