package app.layout;

import app.geom.Point2;

/**
 * 
 * This interface represents the point sequence of an edge path.
 *
 */
public interface BendList {

  /**
   * RadialLabelStrategy treats 0 as a path without bends and aims at the target node; any other
   * value makes it read getPoint(0).
   */
  public int getSide();

  /**
   * Returns the point at a specified index.
   * @param index the index of the point to return.
   * @return the point at the specified index.
   */
  public Point2 getPoint(int index);

  /**
   * Sets the point at a specified index.
   * @param index the index of the point to change.
   * @param x the new x-coordinate of the point.
   * @param y the new y-coordinate of the point.
   */
  public void setPoint(int index, double x, double y);

  public void setOffset(double dx, double dy);

  public void clear();

  /**
   * Gets the location of the end point of this edge path that connects
   * to the source node.
   * @return the location of the end point of this edge path that connects
   * to the source node.
   */
  public Point2 getSourcePoint();

  /**
   * Gets the location of the end point of this edge path that connects
   * to the target node.
   * @return the location of the end point of this edge path that connects
   * to the target node.
   */
  public Point2 getTargetPoint();

  public void addPoint(Point2 point);

  public void removePoint(Point2 point);

}
