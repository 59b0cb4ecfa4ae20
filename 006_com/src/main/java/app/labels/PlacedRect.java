package app.labels;

import app.geom.Box2;
import app.geom.Point2;

import java.awt.geom.Rectangle2D;

/**
 * A box that also carries a shape point.
 */
public class PlacedRect extends Box2
{

   private Point2 shape;

   public PlacedRect(double x, double y, double w, double h, Point2 shape)
   {
      super(x, y, w, h);
      this.shape = shape;
   }

   /**
    * @return Returns the shape.
    */
   public Point2 getShape()
   {
      return shape;
   }

   /**
    * @param shape The shape to set.
    */
   public void setShape(Point2 shape)
   {
      this.shape = shape;
   }

   /**
    * Returns the result of intersecting the receiver and the given rectangle.
    */
   public PlacedRect intersect(Box2 r)
   {
      Rectangle2D rect1 = new Rectangle2D.Double(getOriginX(), getOriginY(), getWidth(), getHeight());
      Rectangle2D rect2 = new Rectangle2D.Double(r.getOriginX(), r.getOriginY(), r.getWidth(), r.getHeight());
      // For disjoint boxes Rectangle2D gives a negative width or height, not an empty result.
      rect2 = rect1.createIntersection(rect2);
      // The result keeps the receiver's shape, not the argument's.
      return new PlacedRect(rect2.getX(), rect2.getY(), rect2.getWidth(), rect2.getHeight(), getShape());
   }
}
