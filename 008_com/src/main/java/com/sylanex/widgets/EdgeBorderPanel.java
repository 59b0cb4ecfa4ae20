/*
 * Paints a one-pixel line along any chosen mix of a panel's four edges, on top of its normal
 * painting. The color is given at construction or taken from the look and feel.
 */
package com.sylanex.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.UIManager;

/** Panel to draw a square border around selected edges. */
public class EdgeBorderPanel extends JPanel
{
  private Color edgeColor;
  private boolean topEdge;
  private boolean leftEdge;
  private boolean bottomEdge;
  private boolean rightEdge;

  public EdgeBorderPanel(boolean topEdge, boolean leftEdge, boolean bottomEdge, boolean rightEdge)
  {
    // Default color is the UI theme's scroll bar dark shadow color.
    this(topEdge, leftEdge, bottomEdge, rightEdge, UIManager.getColor("ScrollBar.darkShadow"));
  }

  public EdgeBorderPanel(boolean topEdge, boolean leftEdge, boolean bottomEdge, boolean rightEdge, Color edgeColor)
  {
    this.topEdge = topEdge;
    this.leftEdge = leftEdge;
    this.bottomEdge = bottomEdge;
    this.rightEdge = rightEdge;
    this.edgeColor = edgeColor;

    // The look and feel may have no value for the key, and callers may pass null, so black is used
    // instead to keep a color to draw with.
    if (this.edgeColor == null)
      this.edgeColor = Color.BLACK;
  }

  @Override
  public void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;

    // Painting the background first puts the edge lines on top of it.
    super.paintComponent(g2);

    Color oldColor = g2.getColor();
    g2.setColor(edgeColor);

    final int ulx = 0;
    final int uly = 0;
    // The last pixel column and row are at width-1 and height-1. For a 100x40 panel the right line
    // is at x=99 and the bottom line at y=39, both inside the visible area.
    final int lrx = getWidth() - 1;
    final int lry = getHeight() - 1;

    if (topEdge)
      g2.drawLine(ulx, uly, lrx, uly);

    if (leftEdge)
      g2.drawLine(ulx, uly, ulx, lry);

    if (bottomEdge)
      g2.drawLine(ulx, lry, lrx, lry);

    if (rightEdge)
      g2.drawLine(lrx, uly, lrx, lry);

    // The same Graphics goes on to paint the border and children, so the color it came in with is
    // put back.
    g2.setColor(oldColor);
  }
}
