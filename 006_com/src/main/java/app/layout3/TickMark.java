/*
 * Annotation that adds a tick of fixed length beyond its origin on one side. paintBounds enlarges
 * the painted area to make room for the tick, and paintTick places it at the middle of the
 * start–end span clipped to the given bounds.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class TickMark extends Annotation
  {
    /**
     * The outgoing size of the marker.
     */
    private final double tickSize;

    TickMark(byte side, byte alignment, Point2 origin, double begin, double end, Object style, double textSize,
             double tickSize)
        {
            super(side, alignment, origin, begin, end, style, textSize);

            this.tickSize = tickSize;
        }


    /**
     * Compute the rectangle this annotation paints into.
     * @param bounds boundary passed on to the superclass.
     * @return the superclass rectangle, grown by the size of the tick.
     */
    protected Rectangle paintBounds(Rectangle2D bounds)
      {
        // The tick size is truncated to int before growing, so 2.7 grows each edge by 2; grow pads
        // both sides, so width and height rise by 4.
        Rectangle pb = super.paintBounds(bounds);

        // Adjust for the size of the tick.
        pb.grow((int) this.tickSize, (int) this.tickSize);

        return pb;
      }

    protected void paintTick(Graphics2D g, Rectangle2D bounds)
      {
        Point2 o = this.getOrigin();

        // Sides are the values 1, 2, 4 and 8; any other value, including a combination, draws
        // nothing.
        switch (this.getSide())
          {
            case 1: // top
              {
                // Top and bottom clip the span to the bounds' x range and take its midpoint. Start
                // 0, end 100, bounds x 20 and width 50 give 20 and 70, so the tick stands at x 45.
                double y1 = java.lang.Math.max(this.getStart(), bounds.getX());
                double y2 = java.lang.Math.min(this.getEnd(), bounds.getX() + bounds.getWidth());

                double y = (y1 + y2) * .5;

                GraphicsUtil.drawLine(g, y, o.y, y, o.y - this.tickSize);

                // A connector runs along the tick's tip, from the origin's x to the tick's x.
                g.draw(new Line2D.Double(o.x, o.y - this.tickSize, y, o.y - this.tickSize));

                break;
              }

            case 2: // bottom
              {
                double y1 = java.lang.Math.max(this.getStart(), bounds.getX());
                double y2 = java.lang.Math.min(this.getEnd(), bounds.getX() + bounds.getWidth());

                double y = (y1 + y2) * .5;

                GraphicsUtil.drawLine(g, y, o.y, y, o.y + this.tickSize);

                g.draw(new Line2D.Double(o.x, o.y + this.tickSize, y, o.y + this.tickSize));

                break;
              }

            case 4: // left
              {
                double y1 = java.lang.Math.max(this.getStart(), bounds.getY());
                double y2 = java.lang.Math.min(this.getEnd(), bounds.getY() + bounds.getHeight());

                double y = (y1 + y2) * .5;

                GraphicsUtil.drawLine(g, o.x, y, o.x - this.tickSize, y);

                // Left and right mirror this: the stroke runs horizontally at the clipped midpoint
                // y, and the connector at the tip joins the origin's y to it.
                g.draw(new Line2D.Double(o.x - this.tickSize, o.y, o.x - this.tickSize, y));

                break;
              }

            case 8: // right
              {
                double y1 = java.lang.Math.max(this.getStart(), bounds.getY());
                double y2 = java.lang.Math.min(this.getEnd(), bounds.getY() + bounds.getHeight());

                double y = (y1 + y2) * .5;

                GraphicsUtil.drawLine(g, o.x, y, o.x + this.tickSize, y);

                g.draw(new Line2D.Double(o.x + this.tickSize, o.y, o.x + this.tickSize, y));

                break;
              }

          }
      }
  }
