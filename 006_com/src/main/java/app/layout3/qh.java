package app.layout3;

import java.awt.geom.Point2D;

/**
 * Interface for delegate controllers that perform line intersection tests
 * on a PortCandidate.
 */
public interface qh
{
  /**
   * Determines whether the node connector intersects a specified line.
   * 
   * @param port
   *          the specified connector
   * @param lx1
   *          the x coordinate of the first end point of a line segment.
   * @param ly1
   *          the y coordinate of the first end point of a line segment.
   * @param lx2
   *          the x coordinate of the second end point of a line segment.
   * @param ly2
   *          the y coordinate of the second end point of a line segment.
   * @param sectImg
   *          receives the intersection point of the line segment and the connector.
   * @return true if the connector intersects the specified line; false
   *         otherwise.
   */
  boolean intersects(
    final PortCandidate port,
    double lx1, double ly1,
    double lx2, double ly2,
    Point2D sectImg);
}
