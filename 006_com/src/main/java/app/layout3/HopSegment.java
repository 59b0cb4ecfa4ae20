package app.layout3;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import app.geom.Point2;

/**
 * Guide segment that is painted as a line extended past its ends, with
 * a cross at its origin.
 *
 */
class HopSegment extends GuideLine {
  private static final double HOP_SIZE = 10d;

  /**
   * Creates a guide segment through the given origin.
   *
   * @param line the line kind
   * @param origin the origin of the line
   * @param coordinate0 the first coordinate
   * @param coordinate1 the second coordinate
   */
  HopSegment(byte line, Point2 origin, double coordinate0, 
    double coordinate1) {
    super(line, (byte) 16, origin, coordinate0, coordinate1, null, 0.5d);
  }

  public void paint(Graphics2D g) {
    Point2 origin = getOrigin();
    double x = origin.x;
    double y = origin.y;
    double min = getStart();
    double max = getEnd();
    Line2D line;
    
    if (getKind() == 1) {
      line = new Line2D.Double(x, min - HOP_SIZE, x, max + HOP_SIZE);
      boolean debug = DiagramNode.debugFlag;
      if (!debug) {
        g.draw(line);
        drawCross(g, x, y);
        return;
      }
    }

    line = new Line2D.Double(min - HOP_SIZE, y, max + HOP_SIZE, y);
    g.draw(line);
    drawCross(g, x, y);
  }
}
