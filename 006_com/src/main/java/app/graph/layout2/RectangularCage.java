/*
 * Output restriction that keeps the layout inside a given rectangle. applyTo sets the force
 * builder to that rectangle. onBegin registers one BoundedLayoutAdjuster over the same box as both
 * pre-updater and post-updater, and onEnd removes it from both lists.
 */
package app.graph.layout2;

import app.layout.LayoutGraph;
import layout.force.BoundedLayoutAdjuster;
import layout.force.ForceUpdater;
import app.layout.force.engine.LayoutConfigurator;

import java.awt.geom.Rectangle2D;

/* Keeps the layout in a rectangular cage. */

class RectangularCage extends OutputRestriction
  {
    private ForceUpdater cage;

    private final double originX;
    private final double originY;
    private final double width;
    private final double height; 

    RectangularCage(double originX, double originY, double width, double height)
    {
      super(null);

      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;
      // One adjuster instance is built per restriction and reused across runs, so onEnd removes
      // exactly what onBegin added.
      this.cage = new BoundedLayoutAdjuster(
          new Rectangle2D.Double(this.originX, this.originY, this.width, this.height));
    }

    void applyTo(LayoutConfigurator configurator)
    {
      getOrCreateCage(configurator).setupRectangle(
    		originX,
    		originY,
    		width,
    		height);
    }
    
    void onBegin(LayoutConfigurator configurator, LayoutGraph graph)
    {
      configurator.addPreUpdater(cage);
      // The same instance sits in both lists, so each registration needs its matching removal in
      // onEnd.
      configurator.addPostUpdater(cage);
    }

    void onEnd(LayoutConfigurator configurator, LayoutGraph graph)
    {
      configurator.removePreUpdater(cage);
      configurator.removePostUpdater(cage);
    }
    
    public String toString()
    {
      return new StringBuffer()
      .append("Rectangular Cage OutputRestriction x:")
      .append(originX)
      .append(" y:")
      .append(originY)
      .append(" w:")
      .append(width)
      .append(" h:")
      .append(height)
      .toString();
    }    
  }
