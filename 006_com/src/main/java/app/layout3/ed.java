package app.layout3;

import java.awt.Graphics2D;

/**
 * Specifies how to paint the label of an edge.
 */
public interface ed {

  /**
   * @param g2d the graphics context to paint the label to
   */
  void paintLabel(EdgeRealizer node, Graphics2D g2d);
}
