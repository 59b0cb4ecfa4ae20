/*
 * Demo row header painter: fills the clip grey and writes row indices in white, one per 100-pixel
 * row, centred across the view's width, reporting a fixed 30 by 30 size.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

class RowHeaderModel implements HeaderModel {

  @Override
  public void paintLayer(BufferedView bufferedView, Graphics2D g) {
    Rectangle clip = g.getClipBounds();

    g.setColor(Color.GRAY);
    g.fill(clip);
    
    g.setColor(Color.WHITE);

    int y = 100;
    int startIdx = clip.y / y;
    // Clip y 250, height 100 gives start 2 and end 2 + 1 + 2 = 5, so rows 2 to 4 are drawn; the +2
    // covers rows cut at both edges.
    int endIdx = startIdx + (clip.height / y) + 2;

    for (int i = startIdx; i < endIdx; i++) {
      String s = String.valueOf(i);
      Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
      g.drawString(s, (int) ((bufferedView.getWidth() - bounds.getWidth()) / 2),
          (int) (i * y + (y - bounds.getHeight()) / 2));
    }
  }

  @Override
  public Dimension getHeaderSize() {
    return new Dimension(30, 30);
  }
}
