/*
 * Holds a segment from a start point to an end point together with an edge.
 */
package app.bus.router;

import app.geom.Point2;
import app.linked.Edge;

class Interval {

  Point2 start;

  Point2 end;

  Edge point;

  Interval(Point2 start, Point2 end, Edge point) {
    this.start = start;
    this.end = end;
    this.point = point;    

  }
}
