/*
 * Declares the geometry a layout element exposes: its bounds as top, left, bottom, right, width,
 * height and position, a depth, the edges linked to it, scaling along each axis, and the paired
 * point conversions transformPoint and inversePoint.
 */
package app.curve.segment;

import app.geom.Point2;
import app.linked.Edge;
import app.linked.EdgeList;

interface Canvas
{
  double getTop();

  double getX();

  void setBottom(double v);

  void setHeight(double v);

  void setRight(double p);

  int getDepth();

  void setWidth(double v);

  void setLeft(double p);

  void setY(double v);

  void setTop(double p);

  double scaleY(double a, double b);

  double getHeight();

  void addLink(Edge start);

  void setX(double v);

  void removeLink(Edge edge);

  double getWidth();

  EdgeList getLinks();

  double getLeft();

  double getBottom();

  Point2 transformPoint(double x, double y);

  Point2 inversePoint(double x, double y);

  double scaleX(double a, double b);
}
