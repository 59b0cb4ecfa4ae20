/*
 * Header view at the left that follows only the vertical scroll value and never scrolls
 * horizontally.
 */
package com.nortatec;

public class RowHeaderView extends SizedComponent
{

  public RowHeaderView(PreferredSizePainter painter, ScrollPanel scrollPanel)
  {
    super(painter, scrollPanel);
  }

  protected int getViewY()
  {
    return getScrollPane().getVerticalValue();
  }
  
  protected int getViewX()
  {
    return 0;
  }
}
