/*
 * Paints a one-pixel line along any chosen subset of the panel's four edges, in the look and
 * feel's scroll bar dark shadow color, after the normal panel painting.
 */
package com.app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.UIManager;

/*
 * Used instead of a standard border when only some of the four sides
 * of a border are needed.
 */
public class BorderPanel extends JPanel {

  private Color darkShadowColor;
  private boolean drawTop;
  private boolean drawLeft;
  private boolean drawBottom;
  private boolean drawRight;

  public BorderPanel(
    boolean drawTop,
    boolean drawLeft,
    boolean drawBottom,
    boolean drawRight) {

    super();
    this.drawTop = drawTop;
    this.drawLeft = drawLeft;
    this.drawBottom = drawBottom;
    this.drawRight = drawRight;

    // Falls back to black when the look and feel defines no such color.
    darkShadowColor = UIManager.getColor("ScrollBar.darkShadow");
    if (darkShadowColor == null)
    {
      darkShadowColor = Color.black;
    }
  }

  public void paintComponent(Graphics g1) {
    Graphics2D g = (Graphics2D) g1;
    super.paintComponent(g);

    // Saved and restored at the end so later painting with the same Graphics is not left in the
    // shadow color.
    final Color prevColor = g.getColor();

    g.setColor(darkShadowColor);
    // Pixel coordinates end at size minus one, so on a 100-pixel-wide panel the right edge is
    // drawn at x = 99.
    final int width1 = getWidth() - 1;
    final int height1 = getHeight() - 1;

    if (drawTop)
    {
      g.drawLine(0, 0, width1, 0);
    }

    if (drawLeft)
    {
      g.drawLine(0, 0, 0, height1);
    }

    if (drawBottom)
    {
      g.drawLine(0, height1, width1, height1);
    }

    if (drawRight)
    {
      g.drawLine(width1, 0, width1, height1);
    }

    g.setColor(prevColor);
  }
}
