/*
 * Draws a three-segment elbow line across its bounds, joining a point at firstOffset on one edge
 * to a point at secondOffset on the opposite edge. Both offsets start at 0, and each setter
 * repaints.
 */
package com.app.ui;

import java.awt.Graphics;

import javax.swing.JComponent;

public class ElbowConnector extends JComponent
{
  public static final int HORIZONTAL_FIRST = 1, VERTICAL_FIRST = 2;

  private int orientation;
  private int firstOffset, secondOffset;

  public ElbowConnector(int orientation)
  {
    this.orientation = orientation;
  }

  public void setFirstOffset(int offset)
  {
    firstOffset = offset;
    repaint();
  }

  public void setSecondOffset(int offset)
  {
    secondOffset = offset;
    repaint();
  }

  /**
   * Horizontal-first with width 40 and offsets 5 and 30 draws (0,5)-(20,5), (20,5)-(20,30),
   * (20,30)-(40,30). Any orientation other than HORIZONTAL_FIRST takes the vertical-first branch.
   */
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (orientation == HORIZONTAL_FIRST)
    {
      int middle = getWidth() / 2;
      g.drawLine(0, firstOffset, middle, firstOffset);
      g.drawLine(middle, firstOffset, middle, secondOffset);
      g.drawLine(middle, secondOffset, getWidth(), secondOffset);
    }
    else
    {
      int middle = getHeight() / 2;
      g.drawLine(firstOffset, 0, firstOffset, middle);
      g.drawLine(firstOffset, middle, secondOffset, middle);
      g.drawLine(secondOffset, middle, secondOffset, getHeight());
    }
  }
}
