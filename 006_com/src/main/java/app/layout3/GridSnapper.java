/*
 * Adds a stored origin to x and y values, unless a reversed flag pins that axis to the origin, and
 * measures how far the results lie from the nearest multiple of a step passed in on each call.
 * snapRange produces the two offsets, and maxSnapDistance and minSnapDistance each reduce them to
 * one distance.
 */
package app.layout3;

import app.geom.DoublePair;
import app.geom.Point2;

class GridSnapper
  {
    private Point2 origin;
    private boolean reversedY;
    private boolean reversedX;
    private double gridX;
    private double gridY;


    public GridSnapper(Point2 origin, boolean reversedY, boolean reversedX, double gridX, double gridY)
      {
        this.origin = origin;
        this.reversedY = reversedY;
        this.reversedX = reversedX;
        this.gridX = gridX;
        this.gridY = gridY;
      }

    public GridSnapper(Point2 origin, double gridX, double gridY)
      {
        this(origin, false, false, gridX, gridY);
      }

    public boolean isReversedX()
      {
        return reversedX;
      }

    public boolean isReversedY()
      {
        return reversedY;
      }

    public double getGridX()
      {
        return gridX;
      }

    public double getGridY()
      {
        return gridY;
      }

    public Point2 snapPoint(double x, double y)
      {
        return new Point2(this.snapX(x), this.snapY(y));
      }

    /**
     * Both offsets are the rounded multiple minus the shifted anchor, each using baseX as the
     * step. When reversedY pins x, or reversedX pins y, a nonzero offset on that axis becomes
     * Double.MAX_VALUE. maxSnapDistance then returns that value, and minSnapDistance returns the
     * other axis.
     */
    public DoublePair snapRange(double baseX, double anchorX, double anchorY)
      {
        // Compute the grid snap offset relative to the provided anchor.
        double offsetX = GridSnapper.gridOffset(this.snapX(anchorX), baseX);
        double offsetY = GridSnapper.gridOffset(this.snapY(anchorY), baseX);

        // Handle cases where only one coordinate needs to be snapped.
        if ((this.isReversedY() == true) && (Math.abs(offsetX) > 0.))
            offsetX = Double.MAX_VALUE;
        if ((this.isReversedX() == true) && (Math.abs(offsetY) > 0.))
            offsetY = Double.MAX_VALUE;

        return new DoublePair(offsetX, offsetY);
      }

    public double maxSnapDistance(double baseX, double anchorX, double anchorY)
      {
        DoublePair offsets = this.snapRange(baseX, anchorX, anchorY);
        return Math.max(Math.abs(offsets.getX()), Math.abs(offsets.getY()));
      }

    public double minSnapDistance(double baseX, double anchorX, double anchorY)
      {
        DoublePair offsets = this.snapRange(baseX, anchorX, anchorY);
        return Math.min(Math.abs(offsets.getX()), Math.abs(offsets.getY()));
      }

    /**
     * With reversedY set, x ignores its argument and stays at origin.x.
     */
    public final double snapX(double x)
      {
        if (this.isReversedY() == true)
            return this.origin.x;
        else
            return this.origin.x + x;
      }

    public final double snapY(double y)
      {
        if (this.isReversedX() == true)
            return this.origin.y;
        else
            return this.origin.y + y;
      }

    private static double gridOffset(double value, double baseX)
      {
        // Rounds half up to the nearest multiple of baseX. Value 7 with baseX 5 gives floor(1.9)*5
        // = 5, so the offset is -2. Value 7.5 gives floor(2.0)*5 = 10, so the offset is 2.5.
        double q = Math.floor((value / baseX) + .5) * baseX;
        return q - value;
      }
  }
