/*
 * Holds a fixed start and end point and a current point that interpolate moves between them,
 * starting at the start point. Static accessors expose the current point to
 * PointInterpolationFactory; for start (0,0) and end (10,20), interpolate(0.75, 0.25) gives (2.5,
 * 5).
 */
package app.layout3;

import app.geom.Point2;

final class LinearInterpolation implements Interpolation {
  private final PointInterpolationFactory factory;

  private final double startX;
  private final double startY;
  private final double  endX;
  private final double  endY;

  private double currentX;
  private double currentY;

  LinearInterpolation(PointInterpolationFactory factory, Point2 start, Point2 end) {
    this.factory = factory;
    this.startX = start.getX();
    this.startY = start.getY();
    this.currentX = startX;
    this.currentY = startY;
    this.endX = end.getX();
    this.endY = end.getY();
  }

  public InterpolationFactory getProvider() {
    return factory;
  }

  /**
   * Callers pass invPercent as 1 - percent; the weights are used as given.
   */
  void interpolate(double invPercent, double percent) {
    currentX = invPercent * startX + percent * endX;
    currentY = invPercent * startY + percent * endY;
  }

  static double getCurrentX(LinearInterpolation li) {
    return li.currentX;
  }

  static double getCurrentY(LinearInterpolation li) {
    return li.currentY;
  }
}
