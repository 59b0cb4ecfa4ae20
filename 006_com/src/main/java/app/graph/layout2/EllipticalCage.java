/*
 * Output restriction that keeps the layout inside the ellipse inscribed in a given box. applyTo
 * sets the force builder to a rectangle frame of that box. onBegin registers the box as a
 * pre-updater and the ellipse as a post-updater, and onEnd removes those same instances.
 */
package app.graph.layout2;

import app.layout.LayoutGraph;
import layout.force.BoundedLayoutAdjuster;
import app.layout.force.engine.EllipseBoundary;
import layout.force.ForceUpdater;
import app.layout.force.engine.LayoutConfigurator;

import java.awt.geom.Rectangle2D;

/* Keeps the layout in an elliptical cage. */

class EllipticalCage extends OutputRestriction
  {
    private ForceUpdater cage, ellipse;

    private final double originX;
    private final double originY;
    private final double width;
    private final double height;   

    EllipticalCage(double originX, double originY, double width, double height)
    { 
      super(null);

      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;

      // The pre-updater covers the full box given by the origin, width and height.
      this.cage = new BoundedLayoutAdjuster( new Rectangle2D.Double(
          this.originX, this.originY, width, this.height));
      
      // The center is the box midpoint and the semi-axes are half the sides: origin (0, 0) with
      // width 100 and height 40 gives center (50, 20) and axes 50 and 20.
      double xCenter = this.originX + (width * 0.5);
      double yCenter = this.originY + (this.height * 0.5);
      double axisX = width * 0.5;
      double axisY = this.height * 0.5;

      this.ellipse = new EllipseBoundary(xCenter, yCenter, axisX, axisY);
    }

    void applyTo(LayoutConfigurator configurator)
    {
      getOrCreateCage(configurator).setupRectangleFrame(
          originX,
          originY,
          width, 
          height);
    }

    void onBegin(LayoutConfigurator configurator, LayoutGraph graph)
    {
      configurator.addPreUpdater(cage);
      configurator.addPostUpdater(ellipse);
    }

    void onEnd(LayoutConfigurator configurator, LayoutGraph graph)
    {
      configurator.removePreUpdater(cage);
      configurator.removePostUpdater(ellipse);
    }
    
    public String toString()
    {
      return new StringBuffer()
      .append("Elliptical Cage OutputRestriction x:")
      .append(originX)
      .append(" y:")
      .append(originY)
      .append(" width:")
      .append(width)
      .append(" height:")
      .append(height)
      .toString();
    }
  }
