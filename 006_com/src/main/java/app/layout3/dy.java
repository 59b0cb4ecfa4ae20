package app.layout3;

import java.awt.geom.GeneralPath;

/**
 * Specifies point containment and hit testing for the geometry of an {@link EdgeRealizer}.
 */
public interface dy {

  /**
   * Tests whether the given point lies on the geometry of the edge.
   * @param edge the edge to check against
   * @param blist the bends of the edge
   * @param path the path describing the edge's geometry
   * @param x the x coordinate of the point
   * @param y the y coordinate of the point
   * @return {@code true} if the point lies on the edge's geometry,
   * otherwise {@code false}
   */
  boolean contains(EdgeRealizer edge, BendCollection blist, GeneralPath path, double x, double y);

  /**
   * Specifies at which location of the edge the provided coordinates are located.
   * @param edge the edge to check against
   * @param blist the bends of the edge
   * @param path the path describing the edge's geometry
   * @param x the x coordinate of the point
   * @param y the y coordinate of the point
   */
  int locate(EdgeRealizer edge, BendCollection blist, GeneralPath path, double x, double y);
}
