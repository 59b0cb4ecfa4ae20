/*
 * Paints three connected segments in the Graphics' current color: one along startPos to the
 * middle, a perpendicular one from startPos to endPos, and one along endPos to the far edge,
 * repainting whenever either position changes.
 */
package com.welneria.framework.gui;

import java.awt.Graphics;

import javax.swing.JComponent;

/** Draws a line that turns 90 degrees. Set a start position (along top/left axis)
 * and an end position (along right/bottom axis). */
public class ElbowLine extends JComponent {
  public static final int ORIENTATION_HORIZONTAL = 1;
  public static final int ORIENTATION_VERTICAL = 2;

  private int orientation;
  private int startPos;
  private int endPos;

  public ElbowLine(int orientation) {
    this.orientation = orientation;
  }

  public void setStart(int pos) {
    startPos = pos;
    repaint();
  }

  public void setEnd(int pos) {
    endPos = pos;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    if (orientation == ORIENTATION_HORIZONTAL) {
      // For example, width 40, start 5 and end 30 draw (0,5)-(20,5), (20,5)-(20,30) and
      // (20,30)-(40,30). Any orientation other than ORIENTATION_HORIZONTAL takes the vertical
      // branch.
      int cross = getWidth() / 2;
      g.drawLine(0, startPos, cross, startPos);
      g.drawLine(cross, startPos, cross, endPos);
      g.drawLine(cross, endPos, getWidth(), endPos);
    } else {
      int cross = getHeight() / 2;
      g.drawLine(startPos, 0, startPos, cross);
      g.drawLine(startPos, cross, endPos, cross);
      g.drawLine(endPos, cross, endPos, getHeight());
    }
  }
}
