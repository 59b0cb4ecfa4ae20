/*
 * Demo content: an 800 by 800 pixel grid of 100-pixel cells, each labelled "(column,row)",
 * scrolled 20 pixels per unit and 200 per block on both axes. It tracks neither viewport width nor
 * height, so the pane sizes both bars against this fixed view. Painting fills the clip and draws
 * only the grid lines and labels near it.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

class DemoContentModel implements ScrollModel {

  /**
   * Returned as the same instance on every getViewSize call.
   */
  private Dimension size;
  
  public DemoContentModel() {
    this.size = new Dimension(800, 800);
  }
  
  @Override
  public Dimension getViewSize() {
    return size;
  }

  @Override
  public int getUnitIncrement(int orientation) {
    return 20;
  }

  @Override
  public int getBlockIncrement(int orientation) {
    return 200;
  }

  @Override
  public boolean isTrackingWidth() {
    return false;
  }

  @Override
  public boolean isTrackingHeight() {
    return false;
  }

  @Override
  public void paintLayer(BufferedView bufferedView, Graphics2D g) {
    Rectangle clip = g.getClipBounds();

    g.setColor(Color.WHITE);
    g.fill(clip);

    g.setColor(Color.BLACK);

    int x = 100;
    int y = 100;

    int startXIdx = clip.x / x;
    int startYIdx = clip.y / y;
    int endXIdx = startXIdx + (clip.width / x) + 2;
    // As in the headers, the +2 pads for cells cut by the clip's edges: clip y 50, height 100
    // gives rows 0 to 2.
    int endYIdx = startYIdx + (clip.height / y) + 2;

    int clipY1 = clip.y;
    int clipY2 = clip.y + clip.height;
    for (int i = startXIdx; i < endXIdx; i++) {
      int loc = i * x;
      // Lines span only the clip's height, not the whole 800-pixel view.
      g.drawLine(loc, clipY1, loc, clipY2);
    }
    int clipX1 = clip.x;
    int clipX2 = clip.x + clip.width;
    for (int i = startYIdx; i < endYIdx; i++) {
      int loc = i * y;
      g.drawLine(clipX1, loc, clipX2, loc);
    }

    for (int i = startXIdx; i < endXIdx; i++)
      for (int j = startYIdx; j < endYIdx; j++) {
        String s = "(" + i + "," + j + ")";
        Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);  
        // The label baseline sits half the spare cell height below the cell's top edge.
        g.drawString(s, (int) (i * x + (x - bounds.getWidth()) / 2), (int) (j * y
            + (y - bounds.getHeight()) / 2));
      }
  }

  /**
   * Viewport calls this only when a tracking flag is set, which this model never reports; the size
   * is only printed here.
   */
  @Override
  public void setViewSize(int width, int height) {
    System.out.println("track " + width + ", " + height);
  }
}
