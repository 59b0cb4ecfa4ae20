/*
 * Paints an elbow-shaped connector of three line segments joining startPosition on one edge to
 * endPosition on the opposite edge. Each setter stores its position and repaints.
 */
package com.welneria.framework.gui;

import java.awt.Graphics;

import javax.swing.JComponent;

public class ConnectorLineComponent extends JComponent {

  public static final int ORIENTATION_HORIZONTAL = 1;
  public static final int ORIENTATION_VERTICAL = 2;

  private int orientation;
  private int startPosition;
  private int endPosition;

  public ConnectorLineComponent(int orientation) {
    this.orientation = orientation;
  }

  public void setStartPosition(int startPosition) {
    this.startPosition = startPosition;
    repaint();
  }

  public void setEndPosition(int endPosition) {
    this.endPosition = endPosition;
    repaint();
  }

  @Override
	protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The horizontal path runs left to right with its vertical jog at mid-width. For example,
    // width 20, start 5 and end 15 draw (0,5)-(10,5), (10,5)-(10,15) and (10,15)-(20,15). Any
    // other orientation value takes the vertical branch.
    if (orientation == ORIENTATION_HORIZONTAL) {
      int middle = getWidth() / 2;
      g.drawLine(0, startPosition, middle, startPosition);
      g.drawLine(middle, startPosition, middle, endPosition);
      g.drawLine(middle, endPosition, getWidth(), endPosition);
    } else {
      int middle = getHeight() / 2;
      g.drawLine(startPosition, 0, startPosition, middle);
      g.drawLine(startPosition, middle, endPosition, middle);
      g.drawLine(endPosition, middle, endPosition, getHeight() );
    }
  }
}
