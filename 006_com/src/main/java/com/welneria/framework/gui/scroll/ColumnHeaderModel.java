/*
 * Demo column header painter: fills the clip grey and writes column indices in white, one per
 * 100-pixel column, reporting a fixed 30 by 30 header size.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

class ColumnHeaderModel implements HeaderModel {
  
  @Override
  public void paintLayer(BufferedView bufferedView, Graphics2D g) {
    Rectangle clip = g.getClipBounds();

    g.setColor(Color.GRAY);
    g.fill(clip);
    
    g.setColor(Color.WHITE);

    int x = 100;
    int startIdx = clip.x / x;
    // Covers every column touching the clip: clip x 150, width 250 gives start 1 and end 1 + 2 + 2
    // = 5, so columns 1 to 4 are drawn; the +2 pads partial columns at both edges.
    int endIdx = startIdx + (clip.width / x) + 2;

    for (int i = startIdx; i < endIdx; i++) {
      String s = String.valueOf(i);
      Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
      // Centres each label in its column; the baseline sits half the spare header height above the
      // bottom edge, one pixel higher.
      g.drawString(s, (int) (i * x + (x - bounds.getWidth()) / 2),
          (int) (bufferedView.getHeight() - ((bufferedView.getHeight() - bounds
              .getHeight()) / 2)) - 1);
    }
  }
  
  @Override
  public Dimension getHeaderSize() {
    return new Dimension(30, 30);
  }
}
