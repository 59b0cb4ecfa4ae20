/*
 * Output restriction that keeps the layout inside a circle. applyTo sets the force builder to a
 * radial setup. onBegin registers a square pre-updater and a circular post-updater on the
 * configurator, and onEnd removes those same two instances, so both must be called on the same
 * configurator around a run.
 */
package app.graph.layout2;

import app.layout.LayoutGraph;
import layout.force.BoundedLayoutAdjuster;
import app.layout.force.engine.EllipseBoundary;
import layout.force.ForceUpdater;
import app.layout.force.engine.LayoutConfigurator;

import java.awt.geom.Rectangle2D;

/* Keeps the layout in a circular cage. */

class CircularCage extends OutputRestriction
  {
    private ForceUpdater cage, circleCage;

    private final double centerX;
    private final double radius;
    private final double centerY;

    /**
     * Arguments come in the order center x, radius, center y, and createCircular passes them in
     * that order.
     */
    CircularCage(double centerX, double radius, double centerY)
    {
      super(null);

      this.centerX = centerX;
      this.radius = radius;
      this.centerY = centerY;

      // Square enclosing the circle: center (10, 20) with radius 5 gives the box at (5, 15), 10 by
      // 10 in size.
      this.cage = new BoundedLayoutAdjuster( new Rectangle2D.Double(
          (this.centerX - this.radius), (this.centerY - this.radius),
          (this.radius * 2.0), (this.radius * 2.0)));

      this.circleCage = new EllipseBoundary(
          this.centerX, this.centerY, this.radius, this.radius);
    }

    void applyTo(LayoutConfigurator configurator)
    {
      getOrCreateCage(configurator).setupRadial(
          centerX, centerY, radius);
    }

    void onBegin(LayoutConfigurator configurator, LayoutGraph graph)
    {
      configurator.addPreUpdater(cage);
      configurator.addPostUpdater(circleCage);
    }

    void onEnd(LayoutConfigurator configurator, LayoutGraph graph)
    {
      configurator.removePreUpdater(cage);
      configurator.removePostUpdater(circleCage);
    }
    
    public String toString()
    {
      return new StringBuffer()
      .append("Circular Cage OutputRestriction center x:")
      .append(centerX)
      .append(" center y:")
      .append(centerY)
      .append(" radius:")
      .append(radius)
      .toString();
    }
  }
