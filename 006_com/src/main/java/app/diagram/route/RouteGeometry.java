/*
 * Static distance helpers between boxes, outlines, segments and points. An outline whose direction
 * is one of the four unit axis vectors is turned into a Box2 and measured with rectangle math. Any
 * other outline is first tested for overlap or containment with EPSILON, and otherwise measured as
 * the minimum over its polygon edges, wrapping from the last point to the first. Every routine
 * returns 0 for touching or overlapping input, and the outline helpers reduce to
 * segmentPointDistance.
 */
package app.diagram.route;

import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;

final class RouteGeometry {
  private RouteGeometry() {
  }


  /**
   * True only for the exact directions (0,-1), (0,1), (-1,0) and (1,0); a direction such as
   * (0.7,0.7) takes the polygon path.
   */
  private static boolean isAxisAligned(Outline outline) {
    return (outline.getDx() == 0 && outline.getDy() == -1) ||
        (outline.getDx() == 0 && outline.getDy() == 1) ||
        (outline.getDx() == -1 && outline.getDy() == 0) ||
        (outline.getDx() == 1 && outline.getDy() == 0);
  }


  /**
   * Example: direction (0,1) with x=10, y=5, width=4, height=2 gives the box (6,5,4,2). Any
   * direction other than the four axis vectors returns null, so callers check isAxisAligned first.
   */
  private static Box2 toRect(Outline outline) {
    double x;
    double y;
    double w;
    double h;

    // width and height trade places depending on the outline's direction
    if (outline.getDx() == 0 && outline.getDy() == -1) {
      x = outline.getX();
      y = outline.getY() - outline.getHeight();
      w = outline.getWidth();
      h = outline.getHeight();
    } else if (outline.getDx() == 0 && outline.getDy() == 1) {
      x = outline.getX() - outline.getWidth();
      y = outline.getY();
      w = outline.getWidth();
      h = outline.getHeight();
    } else if (outline.getDx() == 1 && outline.getDy() == 0) {
      x = outline.getX();
      y = outline.getY();
      w = outline.getHeight();
      h = outline.getWidth();
    } else if (outline.getDx() == -1 && outline.getDy() == 0) {
      x = outline.getX() - outline.getWidth();
      y = outline.getY() - outline.getHeight();
      w = outline.getHeight();
      h = outline.getWidth();
    } else {
      return null;
    }

    return new Box2(x, y, w, h);
  }


  static double distanceToShape(Box2 rect, Outline outline) {
    if (isAxisAligned(outline)) {
      return distanceBetweenRects(rect, toRect(outline));
    }

    if (Outline.overlaps(outline, rect, EPSILON)) {
      return 0;
    }
    return rectPolygonDistance(rect, Outline.toPoints(outline));
  }


  /**
   * Combines the per-axis gaps with Pythagoras; for example, boxes (0,0,2,2) and (5,6,1,1) give an
   * x gap of 3 and a y gap of 4, hence distance 5.
   */
  static double distanceBetweenRects(Box2 rect1, Box2 rect2) {
    if (Box2.intersects(rect1, rect2)) {
      return 0;
    }

    double dx;
    double dy;

    // Passing false compares y extents and true compares x extents; both gaps are squared, so the
    // call order and sign do not matter.
    dx = axisGap(rect1, rect2, false);
    dy = axisGap(rect1, rect2, true);

    return Math.sqrt((dx * dx) + (dy * dy));
  }


  private static double axisGap(
      Box2 rect1,
      Box2 rect2,
      boolean vertical) {
    double min1;
    double max1;
    double min2;
    double max2;

    min1 = vertical ? rect1.getOriginX() : rect1.getOriginY();
    max1 = vertical ? rect1.getOriginX()
        + rect1.getWidth() : rect1.getOriginY() + rect1.getHeight();
    min2 = vertical ? rect2.getOriginX() : rect2.getOriginY();
    max2 = vertical ? rect2.getOriginX()
        + rect2.getWidth() : rect2.getOriginY() + rect2.getHeight();

    return intervalGap(min1, max1, min2, max2);
  }


  /**
   * If the second interval lies wholly before the first, the gap comes back negative, for example
   * [5,7] against [0,2] gives -3; overlapping intervals give 0.
   */
  private static double intervalGap(
      double min1,
      double max1,
      double min2,
      double max2) {
    if (max2 < min1) {
      return max2 - min1;
    }
    if (max1 < min2) {
      return min2 - max1;
    }
    return 0;
  }


  /**
   * Segments that do not cross are closest at an endpoint of one of them, so four
   * endpoint-to-segment distances cover every case.
   */
  private static double segmentDistance(LineSegment segment1, LineSegment segment2) {
    if (LineSegment.intersection(segment1, segment2) != null) {
      return 0;
    }

    double dist;

    dist = Math.min(Math.min(Math.min(
        segmentPointDistance(segment1, segment2.getStart()),
        segmentPointDistance(segment1, segment2.getEnd())),
        segmentPointDistance(segment2, segment1.getStart())),
        segmentPointDistance(segment2, segment1.getEnd()));
    return dist;
  }


  /**
   * Builds the box's four edges with y growing from the origin by the height, then tests each
   * polygon edge against each box edge, 4·n segment distances in all. An empty point array yields
   * Double.MAX_VALUE, and a box inside the polygon is not detected here: distanceToShape handles
   * that with its overlap test first.
   */
  private static double rectPolygonDistance(Box2 rect, Point2[] points) {
    Point2 topLeft;
    Point2 bottomLeft;
    Point2 bottomRight;
    Point2 topRight;
    LineSegment[] edges;
    double min;

    topLeft = rect.getOrigin();
    bottomLeft = new Point2(topLeft.x, topLeft.y + rect.getHeight());
    bottomRight = new Point2(bottomLeft.x + rect.getWidth(),
        bottomLeft.y);
    topRight = new Point2(bottomRight.x, topLeft.y);

    edges = new LineSegment[] {
        new LineSegment(topLeft, bottomLeft),
        new LineSegment(topRight, bottomRight),
        new LineSegment(topLeft, topRight),
        new LineSegment(bottomLeft, bottomRight)
    };

    min = Double.MAX_VALUE;

    for (int p = 0; p < points.length; ++p) {
      LineSegment polygonEdge;

      polygonEdge = new LineSegment(points[p],
          points[(p + 1) % points.length]);

      for (int e = 0; e < edges.length; ++e) {
        min = Math.min(min, segmentDistance(polygonEdge, edges[e]));
      }
    }

    return min;
  }


  static double shapePointDistance(Outline outline, Point2 point) {
    if (isAxisAligned(outline)) {
      return rectPointDistance(toRect(outline), point);
    }

    double min;

    // Containment is checked first because the edge loop below only measures distance to the
    // boundary.
    if (Outline.containsPoint(outline, point, EPSILON)) {
      return 0;
    }

    Point2[] points;

    min = Double.MAX_VALUE;
    points = Outline.toPoints(outline);

    for (int p = 0; p < points.length; ++p) {
      min = Math.min(min, segmentPointDistance(
          new LineSegment(points[p], points[(p + 1) % points.length]),
          point));
    }

    return min;
  }


  /**
   * Same corner layout as rectPointDistance's counterpart above; a point inside or on the box
   * gives 0, otherwise the nearest of the four edges wins.
   */
  private static double rectPointDistance(Box2 rect, Point2 point) {
    if (rect.containsPoint(point)) {
      return 0;
    }

    Point2 topLeft;
    Point2 bottomLeft;
    Point2 bottomRight;
    Point2 topRight;
    double min;

    topLeft = rect.getOrigin();
    bottomLeft = new Point2(topLeft.x, topLeft.y + rect.getHeight());
    bottomRight = new Point2(bottomLeft.x + rect.getWidth(),
        bottomLeft.y);
    topRight = new Point2(bottomRight.x, topLeft.y);

    min = Double.MAX_VALUE;
    min = Math.min(min, segmentPointDistance(
        new LineSegment(topLeft, bottomLeft), point));
    min = Math.min(min, segmentPointDistance(
        new LineSegment(topRight, bottomRight), point));
    min = Math.min(min, segmentPointDistance(
        new LineSegment(topLeft, topRight), point));
    min = Math.min(min, segmentPointDistance(
        new LineSegment(bottomLeft, bottomRight), point));

    return min;
  }


  /**
   * Returns the distance, not its square. When the point projects before the start, the result is
   * its distance to the start. Otherwise the result comes from the vector end−p: the distance to
   * the end if the point lies past it, else the perpendicular distance. Example: segment
   * (0,0)-(4,0) and point (2,3) gives projection 64/16=4 and 13−4=9, so 3. A zero-length segment
   * never divides, because the first dot product is 0.
   */
  static double segmentPointDistance(LineSegment segment, Point2 point) {
    double x1;
    double x2;
    double y1;
    double y2;
    double px;
    double py;
    double dx;
    double dy;
    double vx;
    double vy;
    double projection;
    double distSquared;

    x1 = segment.getStart().x;
    x2 = segment.getEnd().x;
    y1 = segment.getStart().y;
    y2 = segment.getEnd().y;
    px = point.getX();
    py = point.getY();

    dx = x2 - x1;
    dy = y2 - y1;
    vx = px - x1;
    vy = py - y1;
    projection = 0;

    if ((vx * dx) + (vy * dy) > 0) {
      // point lies beyond the start; measure from the end point instead
      vx = dx - vx;
      vy = dy - vy;

      double dot;

      dot = (vx * dx) + (vy * dy);

      if (dot <= 0) {
        projection = 0;
      } else {
        projection = dot * dot / ((dx * dx) + (dy * dy));
      }
    }

    distSquared = (vx * vx) + (vy * vy) - projection;

    // Rounding can leave a slightly negative value for points on the line, which is clamped to 0
    // before the square root.
    if (distSquared < 0) {
      distSquared = 0;
    } else {
      distSquared = Math.sqrt(distSquared);
    }

    return distSquared;
  }

  /**
   * Tolerance passed only to Outline.overlaps and Outline.containsPoint.
   */
  private static final double EPSILON = 0.001;
}
