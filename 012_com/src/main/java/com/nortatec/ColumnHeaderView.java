/*
 * Header view along the top that follows only the horizontal scroll value and stays fixed
 * vertically.
 */
package com.nortatec;

public class ColumnHeaderView extends SizedComponent
{
  public ColumnHeaderView(PreferredSizePainter painter, ScrollPanel scrollPanel)
  {
    super(painter, scrollPanel);
  }

  protected int getViewY()
  {
    return 0;
  }

  protected int getViewX()
  {
    return getScrollPane().getHorizontalValue();
  }
}
