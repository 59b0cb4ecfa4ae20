/*
 * Content painter that also supplies the virtual view size, scroll increments per orientation, and
 * whether the view tracks the viewport's width or height.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Dimension;

public interface ScrollModel extends Painter {

  Dimension getViewSize();

  int getUnitIncrement(int orientation);

  int getBlockIncrement(int orientation);

  void setViewSize(int width, int height);

  boolean isTrackingWidth();

  boolean isTrackingHeight();

}
