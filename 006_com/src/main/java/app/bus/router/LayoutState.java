/*
 * Mutable state record for an iterative computation: an origin, a neighbour list cell, accumulated
 * sums and cost, and step-control constants.
 */
package app.bus.router;

import app.linked.ListCell;

class LayoutState {

  public double offset;
  public double originX;
  public double originY;
  public double prevCost;
  public double cost;
  public double epsilon;
  public double tolerance;
  public double step;
  public ListCell neighbors;
  public double weightSum;
  public double minDelta;
  public double weightSq;
  public double lengthSum;
  public double lengthSq;

  public LayoutState(final double originX, final double originY) {
    reset();
    this.originX = originX;
    this.originY = originY;
  }

  /**
   * Restores the tolerances, step and sums to their starting values; originX, originY and
   * neighbors are left untouched, which is why the constructor sets the origin after calling it.
   */
  public void reset() {
    tolerance = 1.0E-6D;
    step = 0.10D;
    epsilon = 1.0E-6D;
    weightSq = 0.0D;
    lengthSum = 0.0D;
    lengthSq = 0.0D;
    cost = 0.0D;
    prevCost = 0.0D;
    cost = 1.0E-6D;
    offset = 0.0D;
    weightSum = 0.0D;
    minDelta = 1.0E-6D;
  }
}
