package app.layout3;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Specifies whether a specified rectangle intersects the geometry of an edge.
 */
public interface ec {

  /**
   * Specifies whether the specified rectangle intersects the specified edge.
   * @param edge the edge to check against
   * @param blist the bends of the edge
   * @param path the path describing the edge's geometry
   * @param rect the rectangle to test against the edge's geometry
   * @return {@code true} if the given rectangle intersects the edge, otherwise
   * {@code false}.
   */
  boolean intersects(EdgeRealizer edge, BendCollection blist, GeneralPath path, Rectangle2D rect, boolean leftToRight);
}
