package app.layout3;

import java.awt.geom.GeneralPath;

/**
 * Specifies how to recalculate the geometry of an edge.
 */
public interface dx {

  /**
   * Recalculates the geometry of the given edge.
   * @param edge the edge whose geometry is to be recalculated
   * @param blist the bend points of the associated path
   * @param path the path object that holds the resulting geometry
   * @param jumps the jumps that have to be taken into account
   */
  void retain(EdgeRealizer edge, BendList blist, GeneralPath path, LineJumpPath jumps);
}
