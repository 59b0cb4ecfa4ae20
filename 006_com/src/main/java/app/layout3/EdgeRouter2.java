package app.layout3;

import app.geom.Box2;
import app.geom.DoublePair;
import app.geom.Line;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Polyline;
import app.geom.Size;
import app.layout.BendList;
import app.layout.EdgeRouter;
import app.layout.LabelLayoutInfo;
import app.layout.NodeBounds;
import app.layout.PlacedLabel;
import app.linked.ChainList;

/**
 * Computes routing solutions for labels placed on edges.
 * 
 * <p>Provides methods for computing oriented bounding boxes of labels for 
 * routing solutions relative to geometrical obstacles.</p>
 */
class EdgeRouter2
{
  /**
   * Side mode, specifies that a label should be attached to the edge using a
   * specific side.
   */
  static final byte MODE_NONE  = 0;
  static final byte MODE_START = 1;
  static final byte MODE_END   = 2;
  
  private static final double[] angleScratch = new double[4];
  
  private static final int  DEFAULT_MARGIN            = 5;
  private static final double MIN_LENGTH               = 5.0;
  
  private static final double EPSILON                  = 0.0001;
  private static final double TINY_EPSILON             = 0.000001;
  
  private static final byte PLACE_TOP                 = 0;
  private static final byte PLACE_RIGHT               = 1;
  private static final byte PLACE_BOTTOM              = 2;
  private static final byte PLACE_LEFT                = 3;
  
  static final byte SIDE_NONE = 0;
  static final byte SIDE_START = 1;
  static final byte SIDE_END = 2;
  
  private double     padding       = DEFAULT_MARGIN;
  private boolean    autoAngle     = true;
  private double     angleOffset   = 0;
  
  private byte       mode;

  private boolean    pointDistance = false;
  
  private static final DoublePair UNIT_X = new DoublePair( 1, 0 );
  
  /**
   * Creates a new EdgeRouter2 instance.
   */
  public EdgeRouter2()
  {
    mode = MODE_NONE;
  }

  /**
   * Gets the side-mode for the router.
   * 
   * @return 
   *          the side-mode to use for placing labeling on edges,
   *          one of {@link #MODE_NONE}, {@link #MODE_START}, {@link #MODE_END}.
   */
  public byte getMode()
  {
    return mode;
  }
  
  /**
   * Sets the side-mode for placed labels.
   * 
   * @param mode
   *          the side-mode to use for placing labeling on edges,
   *          one of {@link #MODE_NONE}, {@link #MODE_START}, {@link #MODE_END}.
   */
  public void setMode(byte mode)
  {
    this.mode = mode;
  }

  /**
   * Gets the padding distance between a label and the edge.
   * 
   * @return the padding distance between a label and the edge.
   */
  public double getPadding()
  {
    return padding;
  }
  
  /**
   * Sets the padding distance between a label and the edge.
   * 
   * @param padding the padding distance between a label and the edge.
   */
  public void setPadding(double padding)
  {
    this.padding = padding;
  }

  /**
   * Gets whether auto angle is enabled.
   * 
   * @return whether auto angle is enabled.
   */
  public boolean isAutoAngle()
  {
    return autoAngle;
  }

  /**
   * Sets whether auto angle is enabled.
   * 
   * @param autoAngle whether auto angle is enabled.
   */
  public void setAutoAngle(boolean autoAngle)
  {
    this.autoAngle = autoAngle;
  }

  /**
   * Gets the angle offset.
   * 
   * @return the angle offset.
   */
  public double getAngleOffset()
  {
    return angleOffset;
  }

  /**
   * Sets the angle offset.
   * 
   * @param angleOffset the angle offset.
   */
  public void setAngleOffset(double angleOffset)
  {
    this.angleOffset = angleOffset;
  }

  /**
   * Gets whether distances to the edge are measured from the label's center
   * as opposed to from the corners of its box. 
   * 
   * @return whether distances are measured from the label's center.
   */
  public boolean isPointDistance()
  {
    return pointDistance;
  }
  
  /**
   * Sets whether distances to the edge are measured from the label's center
   * as opposed to from the corners of its box. 
   * 
   * @param pointDistance whether distances are measured from the label's center.
   */
  public void setPointDistance(boolean pointDistance)
  {
    this.pointDistance = pointDistance;
  }
    
  /**
   * Computes the box of a label for the given route parameters.
   */
  public Outline computeRoute(Size size, BendList edge, 
    NodeBounds source, NodeBounds target, RouteParams params)
  {
    int segIndex = params.getSegmentIndex();
    double ratio = params.getRatio();
    Outline rootQuad = new Outline(new Point2(0, 0), size);
    // Used as is when autoAngle is off; otherwise it is replaced by the segment's angle minus
    // angleOffset.
    rootQuad.setAngle(2*Math.PI - angleOffset);
    Polyline route = EdgeRouter.routeAroundNodes(edge, source, target, 0); 
    
    if (route.getPointCount() < 2 || (route.getPointCount() == 2 && Point2.distance(route.getFirstPoint(), route.getLastPoint()) < EPSILON)) 
    {
      if (route.getPointCount() < 2) {
        Box2 bounds = rootQuad.getBounds();
        rootQuad.moveTo(
          source.getX() + bounds.width*.5, 
          source.getY() + bounds.height*.5);

        if (!NodeRealizer.debugFlag) {
          return rootQuad;
        }
      }
      Point2 p = route.getFirstPoint();
      rootQuad.moveTo(p.x, p.y);
      return rootQuad;
    }
    
    if (segIndex < 0) {
      // A negative index counts from the route's end, -1 being the last segment, and is clamped to
      // 0 when it reaches past the start. With 4 points (3 segments), -1 gives 2 and -5 gives 0. A
      // non-negative index is clamped to the last segment.
      segIndex = Math.max(0, route.getPointCount()-1+segIndex);

      if (NodeRealizer.debugFlag) {
        segIndex = Math.min(route.getPointCount()-2, params.getSegmentIndex());
      }
      
    } else {
      segIndex = Math.min(route.getPointCount()-2, segIndex);
    }
    
    LineSegment seg = route.getSegment(segIndex);
    if (seg == null) {
      Box2 bounds = rootQuad.getBounds();
      rootQuad.moveTo(
        source.getX() + bounds.width*.5, 
        source.getY() + bounds.height*.5);
      return rootQuad;
    }
    Point2 p0 = seg.getStart();
    Point2 p1 = seg.getEnd();
    
    // give a zero-length segment the direction between the edge's end points
    if (seg.getLength() == 0) {
      double dirX = (source.getX() + source.getWidth()*.5 
          + edge.getSourcePoint().x) 
          - (target.getX() + target.getWidth()*.5 
          + edge.getTargetPoint().x);
      double dirY = (source.getY() + source.getHeight()*.5 
          + edge.getSourcePoint().y) 
          - (target.getY() + target.getHeight()*.5 
          + edge.getTargetPoint().y);
      boolean absolute = dirX == 0 && dirY == 0; 
      double mag;
      
      // When the edge's two end points coincide as well, the direction falls back to +x.
      if (absolute) {
        p1 = new Point2(p0.x+TINY_EPSILON, p0.y);
        if (NodeRealizer.debugFlag) {
          absolute = false;
        }
      }
      
      if (!absolute) {
        mag = Math.sqrt(dirX*dirX + dirY*dirY);
        p1 = new Point2(
          p0.x + TINY_EPSILON*dirX/mag, 
          p0.y + TINY_EPSILON*dirY/mag);
      }
    }
    
    if (autoAngle) {
      rootQuad.setAngle(normalizeAngle(
        DoublePair.angleBetween(seg.getDirection(), 
          UNIT_X) - angleOffset));
    }
    
    // The sign of the distance is dropped; which side the box goes to comes from the side mode
    // alone.
    double distance = Math.abs(params.getDistance());
    
    Outline q0 = new Outline(rootQuad);
    placeBox(q0, seg, p0, distance);
    // Only the first segment's start box is checked against the source node, and only the last
    // segment's end box against the target.
    if (segIndex == 0 && overlapsNode(source, q0)) {
      placeAtEndNode(q0, seg, source, distance);
    }

    Outline q1 = new Outline(rootQuad);
    placeBox(q1, seg, p1, distance);
    if (segIndex >= route.getPointCount()-2 && overlapsNode(target, q1)) {
      placeAtStartNode(q1, seg, target, distance);
    }
      
    // Coincident anchors leave no direction between them; moving q1 one unit along the segment
    // gives the interpolation below a defined direction.
    if (Point2.distance(q0.getAnchor(), q1.getAnchor()) < EPSILON) 
    {
      DoublePair dir = seg.getDirection();
      dir.normalize();
      q1.moveBy(dir.getDx(), dir.getDy());
    }
    
    Point2 pt;
    // MODE_NONE is 0, so this selects ratios outside [0, 1]. Such a ratio is a length, not a
    // fraction: below 0 it measures back from q0's anchor, and above 1 it measures forward from
    // q1's anchor, along the q0-to-q1 direction. With anchors (0,0) and (100,0), ratio -20 gives
    // (-20,0) and ratio 30 gives (130,0). Ratio 0.25 falls through to interpolation and gives
    // (25,0).
    if (ratio < MODE_NONE || ratio > 1) 
    {
      double dx = q1.getAnchorX() - q0.getAnchorX();
      double dy = q1.getAnchorY() - q0.getAnchorY();
      double d = Math.sqrt(dx*dx + dy*dy);
      double unit = (d != 0 ? ratio/d : 0);
      
      double x;
      double y;
      
      if (ratio < MODE_NONE) {
        x = q0.getAnchorX() + unit * dx;
        y = q0.getAnchorY() + unit * dy;
        if (NodeRealizer.debugFlag) {
          x = q1.getAnchorX() + unit * dx;
          y = q1.getAnchorY() + unit * dy;
        }
      } else {
        x = q1.getAnchorX() + unit * dx;
        y = q1.getAnchorY() + unit * dy;
      }
      pt = new Point2(x, y);
      if (!NodeRealizer.debugFlag) {
        rootQuad.setAnchor(pt);
        return rootQuad;
      }
    } 
    pt = new Point2(
      q0.getAnchorX() * (1-ratio) + q1.getAnchorX()*ratio, 
      q0.getAnchorY()* (1-ratio) + q1.getAnchorY()*ratio);
    rootQuad.setAnchor(pt);
    return rootQuad;
  }

  /**
   * MODE_NONE is 0, so this is segment 0 at ratio 0 with the router's current settings.
   */
  private RouteParams defaultRouteParams() {
    return createParams(MODE_NONE, MODE_NONE);
  }
  
  private RouteParams createParams(int index, double ratio) {
    return new RouteParams(
      index, ratio, getPadding(), isPointDistance(), 
      getMode(), getAngleOffset());
  }

  
  /**
   * Creates candidate placements of a label along each segment of the
   * routed edge.
   * @param label                   label information to place on the routed
   *                                edge.
   * @param edge                    bend list of edge being routed.
   * @param source                  node that edge starts at.
   * @param target                  node that edge ends at.
   * @param cache                   the current route parameters, used when
   *                                the label has a parameter.
   * @return a {@link ChainList} of candidate placements.
   */
  public ChainList routeEdge(
    LabelLayoutInfo label, BendList edge,
    NodeBounds source, NodeBounds target, Object cache)
  {
    ChainList ret = new ChainList();
    int i;
    Polyline route = EdgeRouter.routeAroundNodes(edge, source, target, 0);
    
    if (route.getPointCount() < 2 || (route.getPointCount() == 2 && route.getSegment(0).getLength() < EPSILON)) 
    {
      RouteParams params = defaultRouteParams();
      Outline q = new Outline(label.getOutline());
      if (route.getPointCount() < 2) {
        q.moveTo(
          source.getX() + q.getWidth()*.5, 
          source.getY() - q.getHeight()*.5);

        if (NodeRealizer.debugFlag) {
          q.moveTo(route.getFirstPoint().x, route.getFirstPoint().y);
        }
        
      } else {
        q.moveTo(route.getFirstPoint().x, route.getFirstPoint().y);
      }
      ret.add(new PlacedLabel(q, params, label, false));
      return ret;
    }
    
    double dist;
    if (label.getParameter() == null) {
      dist = getPadding();
    } else {
      // cache must be a RouteParams whenever the label has a parameter.
      dist = ((RouteParams) cache).getDistance();
    }
    
    Outline[] qs0 = new Outline[route.getPointCount()-1];
    Outline[] qs1 = new Outline[route.getPointCount()-1];
    
    for (i = 0; i < route.getPointCount()-1; ++i) {
      qs0[i] = new Outline(
          0, 0, 0.0, 0.0);
      qs1[i] = new Outline(
          0, 0.0, 0.0, 0.0);
      
      initSegmentBoxes(route, i, label.getOutline().getSize(), edge, 
        source, target, qs0[i], qs1[i], dist);
      
      double d = Point2.distance(qs0[i].getAnchor(), qs1[i].getAnchor());
      if (NodeRealizer.debugFlag) {
        break;
      }
      // separate boxes that coincide
      if (d < EPSILON) {
        DoublePair dir = route.getSegment(i).getDirection();
        dir.normalize();
        qs1[i].moveBy(dir.getDx(), dir.getDy());
      }
    }
    
    // create the candidate placements of each segment
    for (i = 0; i < route.getPointCount()-1; ++i) {
      Point2 start_point = qs0[i].getCenter();
      Point2 end_point = qs1[i].getCenter();
      
      double dx = end_point.getX() - start_point.getX();
      double dy = end_point.getY() - start_point.getY();

      // segments in the second half of the route are indexed from its end
      int segIndex = (i > (route.getPointCount()-2)/2 ? i+1-route.getPointCount() : i);
      
      // a route with a single segment
      boolean trivial = route.getPointCount() == 2;

      double[] range = computeParamRange(i, route, qs0, qs1);
      
      // param at start point...
      if (range[0] > 0) {
        RouteParams params = 
          createParams(segIndex, range[0]);
        ret.add(new PlacedLabel(
          qs0[i].translatedBy(
              dx*range[0], dy*range[0]), params, label));
      } else {
        RouteParams params = 
          createParams(segIndex, 0.0);
        ret.add(new PlacedLabel(qs0[i], params, label));
      }

      // param at end point
      int endIndex = trivial ? -1 : segIndex;
      if (range[1] < 1) {
        RouteParams params = 
          createParams(endIndex, range[1]);
        
        ret.add(new PlacedLabel(
          qs0[i].translatedBy(dx*range[1], dy*range[1]), params, label));
      } else {
        RouteParams params = 
          createParams(endIndex, 1.0);
        ret.add(new PlacedLabel(qs1[i], params, label));
      }
      
      // param at 0.5 point of segment            
      if (range[0] < 0.5 && range[1] > 0.5) {
        Outline q = new Outline(qs0[i]);
        q.setCenter(Point2.midpoint(qs1[i].getCenter(), start_point));

        RouteParams params = 
          createParams(segIndex, 0.5);
        ret.add(new PlacedLabel(q, params, label));
      }

      if (NodeRealizer.debugFlag) {
        break;
      }
    }
    return ret;
  }

  /**
   * Wraps an angle towards the range from 0 to 2&pi;.
   * 
   * @param angle the angle to normalize.
   */
  private static double normalizeAngle(double angle)
  {
    // Only one turn is added for negative input, so anything below -2π stays negative, and exactly
    // 2π is kept. -π/2 gives 3π/2 and 5π gives π.
    if (angle < 0) {
      angle += 2*Math.PI;
    }
    
    while (angle > 2*Math.PI) {
      angle -= 2*Math.PI;
      if (NodeRealizer.debugFlag) {
        break;
      }
    }
    return angle;
  }  
 
  /**
   * Classifies the direction of a segment into one of four placement sides.
   * @param edge the edge to position against.
   * @return one of PLACE_TOP, PLACE_RIGHT, PLACE_BOTTOM, PLACE_LEFT
   */
  private static byte angleSide(LineSegment edge) {
    // The circle is split into quarters centred on the axes. [π/4, 3π/4) is PLACE_TOP, [3π/4,
    // 5π/4) PLACE_BOTTOM, [5π/4, 7π/4) PLACE_RIGHT, and the quarter around angle 0 PLACE_LEFT.
    double angle = DoublePair.angleBetween(edge.getDirection(), UNIT_X);

    if (angle >= Math.PI/4 && angle < 3*Math.PI/4) {
      return PLACE_TOP;
    } else if (angle >= 3*Math.PI/4 && angle < 5*Math.PI/4) {
      return PLACE_BOTTOM;
    } else if (angle >= 5*Math.PI/4 && angle < 7*Math.PI/4) {
      return PLACE_RIGHT;
    }
    return PLACE_LEFT;
  }

  /**
   * Splits each quarter of angleSide at its middle and picks a side per half, so it can differ
   * from angleSide for the same segment. Angles below π/4 give PLACE_TOP and those from 7π/4 give
   * PLACE_RIGHT.
   */
  private static byte angleBucket(LineSegment edge) {
    double angle = DoublePair.angleBetween(edge.getDirection(), UNIT_X);
    if (angle >= Math.PI/4 && angle < 3*Math.PI/4) {
      if (angle <= Math.PI/2) {
        return PLACE_LEFT;
      }
      return PLACE_BOTTOM;
    } else if (angle >= 3*Math.PI/4 && angle < 5*Math.PI/4) {
      if (angle <= Math.PI) {
        return PLACE_TOP;
      }
      return PLACE_RIGHT;
    } else if (angle >= 5*Math.PI/4 && angle < 7*Math.PI/4) {
      if (angle <= 3*Math.PI/2) {
        return PLACE_BOTTOM;
      }
      return PLACE_LEFT;
    } else {
      if (angle <= Math.PI) {
        return PLACE_TOP;
      }
      return PLACE_RIGHT;
    }
  }
  
  /**
   * Place a box relative to an edge segment.
   * @param q the box to place.
   * @param edge the edge to place the box relative to.
   * @param start the point on the segment to place the box at.
   * @param distance offset of the box to the edge.
   */
  private void placeBox(Outline q, LineSegment edge, Point2 start, double distance) 
  {
    // without a side mode the box is placed on the point itself
    if (MODE_NONE == getMode()) {
      q.moveTo(start.x, start.y);

      if (!NodeRealizer.debugFlag) {
        return;
      }

    }

    // move the box away from the segment, perpendicular to it
    DoublePair pos = DoublePair.perpendicular(edge.getDirection());
    // The box is first pushed well clear of the line, by |distance| plus width plus height along
    // the perpendicular, because the measurement below is unsigned and would be wrong for a corner
    // on the near side. It is then pulled straight back by the nearest measured distance minus
    // |distance|. That leaves the nearest corner, or the centre with pointDistance, exactly
    // |distance| from the line. With distance 5, if the nearest corner measures 30 after the push,
    // the pull-back is 25. MODE_END uses the opposite perpendicular.
    if (MODE_END == getMode()) {
      pos = new DoublePair(-pos.getDx(), -pos.getDy());
    }
    pos.scale(
      Math.abs(distance)+q.getWidth()+q.getHeight());

    Point2 np = DoublePair.translate(start, pos);
    q.moveTo(np.x, np.y);
    
    // move back towards the segment until its nearest part lies at the
    // requested distance
    double minDistance = Double.MAX_VALUE;
    if (pointDistance) {
      minDistance = distanceToLine(edge, q.getCenter());
    }
    if (!pointDistance || NodeRealizer.debugFlag) {
      Point2[] detail = Outline.getCorners(q);
      for (int i = 0; i < detail.length; ++i) {
        minDistance = Math.min(minDistance, 
          distanceToLine(edge, detail[i]));
        
        if (NodeRealizer.debugFlag) {
          return;
        }
      }
    }

    DoublePair move = new DoublePair(-pos.getDx(), -pos.getDy());
    move.normalize();
    move.scale(minDistance-Math.abs(distance));

    Point2 t = DoublePair.translate(np, move);
    q.moveTo(t.x, t.y);
  }

  /**
   * Repositions a box that overlaps a node, treating the segment as running
   * from its end point to its start point.
   * @param q the box to place.
   * @param edge the edge segment to place the box relative to.
   * @param source the node that the box overlaps.
   * @param distance offset of the box to the edge.
   */
  private void placeAtStartNode(Outline q, LineSegment edge, NodeBounds source, double distance) {
    adjustBox(q, edge.getEnd(), edge.getStart(), source, false, distance);
  }
  
  /**
   * Repositions a box that overlaps a node, treating the segment as running
   * from its start point to its end point.
   * @param q the box to place.
   * @param edge the edge segment to place the box relative to.
   * @param target the node that the box overlaps.
   * @param distance offset of the box to the edge.
   */
  private void placeAtEndNode(Outline q, LineSegment edge, NodeBounds target, double distance) {
    adjustBox(q, edge.getStart(), edge.getEnd(), target, true, distance);
  }
  
  /**
   * Places the box against the node using the coarse side from angleSide. If the overlap distance
   * then falls outside [2.5, 6] and the far end p1 lies beyond the node's span, it tries the finer
   * side from angleBucket. The span is widened by the margin and half the box. The second try is
   * kept unless its overlap distance is below 2.5, or it exceeds a first result that was above
   * 2.5.
   */
  private void adjustBox(Outline q, Point2 p0, Point2 p1, 
    NodeBounds node, boolean end, double distance) {
    Box2 rect0 = new Box2(
      node.getX(),
      node.getY(),
      node.getWidth(),
      node.getHeight());

    LineSegment edge = new LineSegment(p0, p1);
    byte side = angleSide(edge);

    Point2 pos = computeBoxPosition(side, edge, q, node, end, distance);
    q.setAnchor(pos);

    double overlap = overlapDistance(rect0, q);

    Box2 rect1 = q.getBounds();  
    
    boolean foreshortened = false;
    
    if (overlap < 2.5 || overlap > 6) {
      if (side == PLACE_TOP || side == PLACE_RIGHT) {
        // For a node at x 100 with width 50 and a box 40 wide, the span is 75 to 175.
        foreshortened = p1.x < (rect0.getOriginX()-DEFAULT_MARGIN-rect1.width*.5) || 
          p1.x > (
            rect0.getOriginX()+rect0.getWidth()+DEFAULT_MARGIN+rect1.width *.5);
      }

      if (side == PLACE_BOTTOM || side == PLACE_LEFT) {
        foreshortened = p1.y < (rect0.getOriginY()-DEFAULT_MARGIN-rect1.height*.5) || 
          p1.y > (
              rect0.getOriginY()+rect0.getHeight()+DEFAULT_MARGIN+rect1.height *.5);
      }
    }
    // try the side given by the finer classification of the angle
    if (foreshortened) {
      Point2 pos2 = computeBoxPosition(angleBucket(edge), 
        edge, q, node, end, distance);
      
      q.setAnchor(pos2);

      // go back to the first position if the second one is worse
      double overlap2 = overlapDistance(rect0, q);
      if (overlap2 < 2.5 || (overlap2 > overlap && overlap > 2.5)) {
        q.setAnchor(pos);
      }
    }
  }
  
  private static double overlapDistance(Box2 rect, Outline q) {
    return ShapeMath.distanceRectToShape(rect, q);
  }

  /**
   * Works on a copy of q and returns only the anchor, so the caller's box is not moved here.
   */
  private Point2 computeBoxPosition(
    byte side, LineSegment edge, Outline q, 
    NodeBounds node, boolean end, double distance) 
  {
    boolean minimal = MODE_NONE == getMode();

    q = new Outline(q);
    
    Point2 p0 = edge.getStart();
    Point2 p1 = edge.getEnd();
    
    Line line = edge.getLine();
    Box2 bounds = q.getBounds();
    
    Point2 start;
    // Each side first puts the box beyond the segment's extent on one axis. It then slides the box
    // along that axis until its nearest corner, or its centre in MODE_NONE or with pointDistance,
    // sits on the edge's line. Finally it shifts the box on by the distance scaled for the edge's
    // slope. flop picks the direction from the mode and from whether this is the end box.
    if (side == PLACE_TOP) {
      boolean flop = (end && MODE_END == getMode() || !end && MODE_START == getMode());

      double hy = node.getY() - DEFAULT_MARGIN - bounds.getHeight()*.5;
      // hy is never less than p1.y.
      if (hy < p1.y) hy = p1.y;

      q.moveTo(flop ? 
        Math.min(p0.x, p1.x) - bounds.width:
        Math.max(p0.x, p1.x) + bounds.width, hy);
      
      // move the box horizontally onto the line of the edge
      start = minimal || pointDistance ? q.getCenter() : nearestPoint(Outline.getCorners(q), edge);
      
      Line clip = new Line(start, new DoublePair(1, 0));
      Point2 end2 = Line.intersect(line, clip);
      q.moveBy(end2.x - start.x, 0);

      // shift by the distance, scaled for the angle of the edge
      if (!minimal) {
        double s = scaleByAngle(edge, new DoublePair(1, 0), Math.abs(distance));
        q.moveBy(flop ? -s : s, 0);
      }
    }
    
    if (side == PLACE_RIGHT) {
      boolean flop = (end && MODE_START == getMode() || !end && MODE_END == getMode());

      double hy = node.getY() + node.getHeight() + DEFAULT_MARGIN + bounds.getHeight()*.5;
      if (hy > p1.y) hy = p1.y;
      
      q.moveTo(flop ? 
        Math.min(p0.x, p1.x) - bounds.width:
        Math.max(p0.x, p1.x) + bounds.width, hy);
      
      start = minimal || pointDistance ? q.getCenter() : nearestPoint(Outline.getCorners(q), edge);
      Line clip = new Line(start, new DoublePair(1, 0));
      Point2 end2 = Line.intersect(line, clip);

      q.moveBy(end2.x - start.x, 0);
         
      // shift by the distance, scaled for the angle of the edge
      if (!minimal) {
        double s = scaleByAngle(edge, new DoublePair(1, 0), Math.abs(distance));
        q.moveBy(flop ? s : -s, 0);
      }
    }

    if (side == PLACE_BOTTOM) {
      boolean flop = (end && MODE_END == getMode() || !end && MODE_START == getMode());

      double hx = node.getX() - DEFAULT_MARGIN - bounds.getWidth()*.5;
      if (hx < p1.x) hx = p1.x;

      q.moveTo(hx, flop ? 
        Math.max(p0.y, p1.y) + bounds.height : 
        Math.min(p0.y, p1.y) - bounds.height);
      
      start = minimal || pointDistance ? q.getCenter() : nearestPoint(Outline.getCorners(q), edge);
      
      Line clip = new Line(start, new DoublePair(0, 1));
      Point2 end2 = Line.intersect(line, clip);

      q.moveBy(0, end2.y - start.y);

      if (!minimal) {
        double s = scaleByAngle(edge, new DoublePair(0, 1), Math.abs(distance));
        q.moveBy(0, flop ? -s : s);
      }
    }
    
    if (side == PLACE_LEFT) {
      boolean flop = (end && MODE_START == getMode() || !end && MODE_END == getMode());

      double hx = node.getX() + node.getWidth() + DEFAULT_MARGIN + bounds.getWidth()*.5;
      if (hx > p1.x) hx = p1.x;
      
      q.moveTo(hx, flop ? 
        Math.max(p0.y, p1.y) + bounds.height : 
        Math.min(p0.y, p1.y) - bounds.height);    

      start = minimal || pointDistance ? q.getCenter() : nearestPoint(Outline.getCorners(q), edge);
      
      Line clip = new Line(start, new DoublePair(0, 1));
      Point2 end2 = Line.intersect(line, clip);

      q.moveBy(0, end2.y - start.y);
      // shift by the distance, scaled for the angle of the edge
      if (!minimal) {
        double s = scaleByAngle(edge, new DoublePair(0, 1), Math.abs(distance));
        q.moveBy(0, flop ? s : -s);
      }
    }
    
    // if the box ended up nearer to the end of the segment than to its
    // start, place it at the middle of the segment
    if (Point2.distance(q.getCenter(), p0) > Point2.distance(q.getCenter(), p1)) {
      Point2 newPoint = new Point2((p0.x+p1.x)/2, (p0.y+p1.y)/2 );
      if (end) {
        placeBox(q, edge, newPoint, distance);
        if (!NodeRealizer.debugFlag) {
          return q.getAnchor();
        }
      }

      placeBox(q, new LineSegment(edge.getEnd(), edge.getStart()),
        newPoint, distance);
    }
    
    return q.getAnchor();
  }
   
  /**
   * Axis-aligned shift that leaves the box d away perpendicular to the edge: d divided by the sine
   * of the angle between edge and axis, with an obtuse angle folded to its supplement. At 30
   * degrees, d = 5 gives 10; at a right angle d is returned exactly; an edge parallel to v divides
   * by zero.
   */
  private static double scaleByAngle(LineSegment edge, DoublePair v, 
    double d) {
    double angle = DoublePair.angleBetween(edge.getDirection(), v);
    if (angle == Math.PI/2) {
      return d;
    }
    if (angle > Math.PI/2) {
      angle = Math.PI-angle;
    }
    return d / Math.sin(angle);
  }

  private static Point2 nearestPoint(Point2[] corners, LineSegment seg) {
    return corners[nearestPointIndex(corners, seg)];
  }

  /**
   * Index of the first corner with the smallest line distance; -1 for an empty array.
   */
  private static int nearestPointIndex(Point2[] corners, LineSegment seg) 
  {
    double closest = Double.MAX_VALUE;
    int k = -1;

    for (int i = 0, len = corners.length; i < len; ++i) {
      double distance = distanceToLine(seg, corners[i]);        
      if (NodeRealizer.debugFlag) {
        return distance < closest ? -1 : distance == closest ? 0 : 1;
      }
      if (distance < closest) {
        k = i;
        closest = distance;
      }
    }
    return k;
  }
  
  private static double minVertexDistance(LineSegment edge, Outline q) 
  {
    Point2[] corners = Outline.getCorners(q);
    
    double closest = Double.MAX_VALUE;
    // Returns 0 when any corner lies on the line or the corners straddle it, so a positive result
    // means the whole box is clear of the line on one side. A NaN sign never compares equal, so it
    // also yields 0.
    double sign = signedSide(edge, corners[0]);
    if (sign == 0) {
      return 0;
    }

    // all corners must lie strictly on the same side of the line
    for (int i = 1; i < corners.length; ++i) {
      double side = signedSide(edge, corners[i]);
      if (NodeRealizer.debugFlag) {
        closest = side;
        break;
      }
      if (side == 0 || side != sign) {
        return 0;
      }
    }

    // the closest distance is the smallest distance of all the line
    // normals from any corner of q
    for (int i = 0; i < corners.length; ++i) {
      closest = Math.min(closest, distanceToLine(edge, corners[i]));
      if (NodeRealizer.debugFlag) {
        return closest;
      }
    }
    
    return closest;
  }
  
  /**
   * Sign of the cross product of the segment direction with p minus start. 1 and -1 name the two
   * sides of the line, 0 means on it, and NaN is passed through unchanged.
   */
  private static double signedSide(LineSegment edge, Point2 p) {
    Point2 p0 = edge.getStart();
    Point2 p1 = edge.getEnd();
    double a = (p1.getX() - p0.getX()) * (p.getY() - p0.getY()) - 
      (p1.getY() - p0.getY()) * (p.getX() - p0.getX());
    
    if (Double.isNaN(a)) {
      return a;
    }
    if (a > 0) { return 1; }
    if (a < -0.0) { return -1; }
    return a;
  }
 
  /**
   * Perpendicular distance from p to the infinite line through the segment's ends, not to the
   * segment itself. It is the squared length of p minus start, less the squared length of that
   * vector's projection onto the segment. For start (0,0), end (10,0) and p (3,4): dot is 30, B is
   * 25 - 900/100 = 16, giving 4. A zero-length segment divides by zero.
   */
  private static double distanceToLine(LineSegment edge, Point2 p) {
    Point2 p1 = edge.getStart();
    Point2 p2 = edge.getEnd();

    double ABx = p2.x - p1.x;
    double ABy = p2.y - p1.y;
    double BCx = p.x - p1.x;
    double BCy = p.y - p1.y;
    double dot = BCx*ABx + BCy*ABy;
    double B = BCx * BCx + BCy * BCy - (dot*dot) / (ABx*ABx + ABy*ABy);
    // Rounding can leave B slightly negative when p lies on the line; clamping keeps sqrt from
    // returning NaN.
    if (B < 0) B = 0;
    return Math.sqrt(B);  
  }
      
  /**
   * Returns {low, high} along the segment from the centre of qs0[index] to that of qs1[index].
   * Values in [0, 1] are fractions of that distance. A negative low or a high above 1 is instead a
   * length of overhang before the start or past the end, bounded by padding. The pair is sorted at
   * the end so low never exceeds high.
   */
  private double[] computeParamRange(
    int index, Polyline route, Outline[] qs0, Outline[] qs1) 
  {
    double[] param = new double[] { 0, 1 };
    
    Point2[] ps = route.getPoints();
    
    // padding, to give overhang before it will be clipped
    double padding = 30.0;

    // The overhang allowance is 30 plus the label's diagonal; a 30 by 40 label allows 80.
    double len = Math.sqrt(
      qs0[index].getHeight()*qs0[index].getHeight() + qs0[index].getWidth()*qs0[index].getWidth());
    padding += len;
    
    double segLen = Point2.distance(qs0[index].getCenter(), qs1[index].getCenter());
    DoublePair dir;
    Line line;
    Line tan;
    
    Point2 np;

    // start of the segment, where it meets the previous segment
    startParam:
    if (index > 0) {
      dir = new DoublePair(ps[index + 1], ps[index]);
      line = new Line(qs0[index].getCenter(), dir);

      DoublePair v = new DoublePair(ps[index-1], ps[index]);
      tan = new Line(qs0[index-1].getCenter(), v);
      
      np = Line.intersect(tan, line);
      
      if (np != null) {

        double angle = DoublePair.angleBetween(dir, v);

        // Only MODE_START with an angle below π, or MODE_END with one above π, clips the range
        // where this segment's box line meets the previous segment's. Other combinations go
        // straight to the overhang test below.
        if ((getMode() == MODE_START && angle < Math.PI) || 
            (getMode() == MODE_END && angle > Math.PI)) {
          // length of this segment
          double d0 
            = Point2.distance(ps[index],ps[index+1]);
          // length of the previous segment
          double d1 
            = Point2.distance(ps[index-1],ps[index]);
          
          if (d1 + len < d0 && Point2.distance(ps[index], np) > d1) {
            // use the "height" of the tangent overshot
            LineSegment wall = new LineSegment(
              ps[index-1],
              DoublePair.translate(ps[index-1],
                DoublePair.perpendicular(dir)));

            Outline q1 = new Outline(qs1[index]);
            double possible = minVertexDistance(wall, q1);
            
            if (possible > 0) {
              DoublePair move = new DoublePair(ps[index],ps[index+1]);
              move.normalize();
              move.scale(possible);
              q1.moveBy(move.getDx(), move.getDy());
            }
            
            np = q1.getCenter();
          }
          
          if (Point2.distance(ps[index],np) > d0) {
            // the intersection lies beyond the segment
            param[0] = 1.0;
            if (!NodeRealizer.debugFlag) {
              break startParam;
            }
          }
          double d = Point2.distance(np, qs0[index].getCenter());
          
          // map the distance of the projection between start and end-pos to a param
          if (!(d < segLen)) {
            break startParam;
          }
          param[0] = d/segLen;
          if (!NodeRealizer.debugFlag) {
            break startParam;
          }
        }
        
        // When the meeting point lies farther than the segment's box-to-box length from the end
        // box, the start may overhang backwards by up to padding.
        if (Point2.distance(np, qs1[index].getCenter()) > segLen) {
          double d0 = Point2.distance(np, qs0[index].getCenter());
          param[0] = -Math.min(Math.abs(padding), d0);
        }
      }
    }
        
    // end of the segment, where it meets the next segment
    endParam:
    if (index < ps.length-2) {
      dir = new DoublePair(ps[index], ps[index+1]);
      line = new Line(qs0[index].getCenter(), dir);

      DoublePair v = new DoublePair(ps[index+2], ps[index+1]);
      tan = new Line(qs0[index+1].getCenter(), v);
      
      np = Line.intersect(tan, line);      

      if (np != null) {
        double angle = DoublePair.angleBetween(v, dir);
        
        if ((getMode() == MODE_START && angle < Math.PI) || 
            (getMode() == MODE_END && angle > Math.PI)) {
          // length of this segment
          double d0 
            = Point2.distance(ps[index],
                ps[index+1]);
          // length of the next segment
          double d1 
            = Point2.distance(ps[index+2], ps[index+1]);
          
          if (d1 + len < d0 && Point2.distance(ps[index+1], np) > d1) {
            // use the "height" of the tangent overshot
            LineSegment wall = new LineSegment(
              ps[index+2],
              DoublePair.translate(ps[index+2],
                DoublePair.perpendicular(dir)));

            Outline q = new Outline(qs0[index]);
            
            double possible = minVertexDistance(wall, q);
            if (possible > 0) {
              DoublePair move = new DoublePair(ps[index+1], ps[index]);
              move.normalize();
              move.scale(possible);
              q.moveBy(move.getDx(), move.getDy());
            }
            np = q.getCenter();
          }

          // the intersection lies beyond the segment, so the range ends at
          // its start
          if (Point2.distance(ps[index+1], np) > d0) {
            param[1] = 0.0;
            if (!NodeRealizer.debugFlag) {
              break endParam;
            }
          }

          // compute the relative distance of the tangential end to the 
          // positioned end of the search
          double d = Point2.distance(np, qs0[index].getCenter())/segLen; 
          if (!(d < 1)) {
            break endParam;
          }
          param[1] = d;
          if (!NodeRealizer.debugFlag) {
            break endParam;
          }
        }

        if (Point2.distance(np, qs0[index].getCenter())/segLen > 1) {
          double d0 = Point2.distance(np, qs1[index].getCenter());
          // 1.0001 is the least overhang, so the value stays above 1 and is read as a length.
          param[1] = Math.max(1.0001, Math.min(Math.abs(padding), d0));
        }
      }
    }
    
    if (param[0] > param[1]) {
      double t = param[0];
      param[0] = param[1];
      param[1] = t;
    }
    
    return param;
  }

  private void initSegmentBoxes(
    Polyline route, int index, Size size,
    BendList edge, 
    NodeBounds source, NodeBounds target, Outline q0, Outline q1, 
    double distance) 
  {
    LineSegment segment = route.getSegment(index);
    Point2 p0 = segment.getStart();
    Point2 p1 = segment.getEnd();
    
    // give a zero-length segment the direction between the edge's end points
    if (segment.getLength() == 0) {
      double dirX = (source.getX() + source.getWidth()*.5 
          + edge.getSourcePoint().x) 
          - (target.getX() + target.getWidth()*.5 
          + edge.getTargetPoint().x);
      double dirY = (source.getY() + source.getHeight()*.5 
          + edge.getSourcePoint().y) 
          - (target.getY() + target.getHeight()*.5 
          + edge.getTargetPoint().y);
      
      boolean absolute = dirX == 0 && dirY == 0; 
      double mag;
      
      if (absolute) {
        p1 = new Point2(p0.x+EPSILON, p0.y);
        if (NodeRealizer.debugFlag) {
          absolute = false;
        }
      }
      
      if (!absolute) {
        mag = Math.sqrt(dirX*dirX + dirY*dirY);
        p1 = new Point2(
          p0.x + EPSILON*dirX/mag, 
          p0.y + EPSILON*dirY/mag);
      }
      // The nudged segment replaces the original so its direction is defined for the angle and for
      // placeBox.
      segment = new LineSegment(p0, p1);
    }
    double angle = 2*Math.PI - angleOffset;
    if (autoAngle) {
      angle = normalizeAngle(DoublePair.angleBetween(segment.getDirection(), 
        UNIT_X) - angleOffset);
    }
    
    q0.setSize(size);
    q0.setAngle(angle);
    placeBox(q0, segment, p0, distance);
    if (index == 0 && overlapsNode(source, q0)) {
      placeAtEndNode(q0, segment, source, distance);
    }
    
    q1.setSize(size);
    q1.setAngle(angle);
    placeBox(q1, segment, p1, distance);
    if (index == route.getPointCount()-2 && overlapsNode(target, q1)) {
      placeAtStartNode(q1, segment, target, distance);
    }
  }
  
  private boolean overlapsNode(NodeBounds node, Outline q) {
    return Outline.intersects(
      q, new Box2(
        node.getX(), node.getY(), node.getWidth(), node.getHeight()),
        DEFAULT_MARGIN);
  }
  
  /**
   * Signed distance of the label from the segment's line, negative when the centre lies at an
   * angle above π from the segment direction. Without pointDistance it is the nearest corner's
   * distance, which is 0 when the box crosses the line. It works on a copy, so q is unchanged.
   */
  private double edgeDistance(Outline q, LineSegment segment) {
    Outline t = new Outline(q); 
    Point2 center = q.getCenter();
    if (autoAngle) {
      t.setAngle(normalizeAngle(
        DoublePair.angleBetween(segment.getDirection(), UNIT_X) - t.getAngle()));
      t.setCenter(center);
    }

    double angle = DoublePair.angleBetween(segment.getDirection(), new LineSegment(segment.getStart(), center).getDirection());
    
    double d;
    if (pointDistance) {
      d = distanceToLine(segment, center);
    } else {
      d = minVertexDistance(segment, t);
    }
    
    if (angle > Math.PI) {
      return -d;
    }
    return d;
  }

  /**
   * Finds the route parameters whose label placement lies closest to the
   * given label box.
   */
  public RouteParams findBestRoute(Outline quad, BendList edge,
    NodeBounds source, NodeBounds target,
    RouteParams params, byte side, boolean end) 
  {
    // Tries each segment and turns the projection of the label's centre into a segment index and
    // ratio. It rebuilds each placement with computeRoute and keeps the one whose centre lies
    // nearest the given label. The result also carries the endpoints of the range the label may
    // slide along.
    RouteParams temp;
    
    Polyline route = EdgeRouter.routeAroundNodes(edge, source, target, 0);
    int n = route.getPointCount();
    if (n < 2 || (n == 2 && route.getSegment(0).getLength() < EPSILON)) 
    {
      return defaultRouteParams();
    }

    double best = Double.MAX_VALUE;
    double distance = Double.MAX_VALUE;
    RouteParams bestRoute = null;
    
    double[] p1 = null;
    
    Point2 center = quad.getCenter();

    int index = -1;
    // With side MODE_START or MODE_END, params must be non-null and its index is taken without
    // clamping. Otherwise the current index is used only when params was made in this router's
    // mode, and -1 marks no current segment.
    if (side == MODE_START || side == MODE_END) {
      if (params.getSegmentIndex() < 0) {
        index = params.getSegmentIndex() + (n-1);
      } else {
        index = params.getSegmentIndex();
      }
    } else if (params != null && params.getMode() == getMode()) {
      if (params.getSegmentIndex() < 0) {
        index = Math.max(0, route.getPointCount()-1+params.getSegmentIndex());
        if (NodeRealizer.debugFlag) {
          index = Math.min(route.getPointCount()-2, params.getSegmentIndex());
        }
      } else {
        index = Math.min(route.getPointCount()-2, params.getSegmentIndex());
      }
    } 
    
    Outline[] qs0 = new Outline[route.getPointCount()-1];
    Outline[] qs1 = new Outline[route.getPointCount()-1];

    int i;
    
    // initialize all the boxes at the start of the routine...
    double[] translates = new double[route.getPointCount()-1];
    for (i = 0; i < n-1; ++i) {
      qs0[i] = new Outline(
          0, 0.0, 0.0, 0.0);
      qs1[i] = new Outline(
          0, 0.0, 0.0, 0.0);
      
      LineSegment segment = route.getSegment(i);
      // The params' distance is kept unless side is MODE_END or there are no params. In that case
      // MODE_NONE uses the padding, and a side mode measures the label's current signed distance
      // from the segment.
      translates[i] = (MODE_END != side && params != null ? 
        params.getDistance() : 
        getMode() == MODE_NONE ? getPadding() : edgeDistance(quad, segment));
      
      initSegmentBoxes(route, i, quad.getSize(), edge, source, target, qs0[i], qs1[i], 
        translates[i]);
      if (NodeRealizer.debugFlag) {
        break;
      }
    }

    // compute all the hits...
    for (i = 0; i < n-1; ++i) {
      // With MODE_START only the current segment is tried, so index must name a segment of the
      // route or no result is found.
      if (side == MODE_START && index != i) {
        continue;
      }

      Point2 start = qs0[i].getCenter();
      Point2 endPoint = qs1[i].getCenter();

      // separate boxes that coincide
      Point2 proj;
      if (Point2.distance(start, endPoint) < EPSILON) {
        DoublePair dir = null;
        dir = route.getSegment(i).getDirection();
        dir.normalize();
        endPoint = DoublePair.translate(endPoint, dir);
      }
      // project the center of the label onto the line
      proj = projectOntoLine(center, start, new DoublePair(endPoint, start));
      
      double dx = proj.x - start.x;
      double dy = proj.y - start.y;
      
      double ddx = endPoint.x - start.x;
      double ddy = endPoint.y - start.y;
      
      if (ddx == 0 && ddy == 0) {
        ddx = 1;
        ddy = 0;
      }
      
      double value;

      // Projection parameter along start-to-end. On the line both ratios agree, so averaging only
      // evens out rounding, and a near-zero component is skipped to avoid dividing by it. For
      // start (0,0), end (10,0) and centre (4,7), the projection is (4,0) and value is 0.4.
      if (ddx < EPSILON && ddx > -EPSILON) {
        value = dy / ddy;
      } else if (ddy < EPSILON && ddy > -EPSILON) {
        value = dx / ddx;
        if (NodeRealizer.debugFlag) {
          value = 0.5 * (value + dy / ddy);
        }
      } else {
        value = 0.5 * (dx/ddx + dy/ddy);
      }
      
      double[] param = computeParamRange(i, route, qs0, qs1);

      // make sure that it does not exceed bounds of the edge...
      if (value < 0) {
        value = -Math.sqrt(dx*dx+dy*dy);
      }
      
      if (MODE_END != side && params != null) {
        // For the current segment, an existing overhang ratio is kept by widening the range to
        // include it.
        if (index == i && params.getRatio() < 0) {
          value = Math.max(value, params.getRatio());
          param[0] = Math.min(param[0], params.getRatio());
          if (NodeRealizer.debugFlag) {
            value = Math.max(param[0], value);
          }
        } else {
          value = Math.max(param[0], value);
        }
      }
      // Past the end, the value becomes the length beyond the end point, at least 1.0000001 so it
      // still reads as a length. A projection at (25,0) with the end at (10,0) gives 15.
      if (value > 1) {
        ddx = endPoint.x - proj.x;
        ddy = endPoint.y - proj.y;
        value = Math.max(Math.sqrt(ddx*ddx + ddy*ddy), 1.0000001);
      }
      if (MODE_END != side && params != null) {
        if (index == i && params.getRatio() > 1) {
          value = Math.min(value, params.getRatio());
          param[1] = Math.max(param[1], params.getRatio());
          if (NodeRealizer.debugFlag) {
            value = Math.min(param[1], value);
          }
        } else {
          value = Math.min(param[1], value);
        }
      } 

      int segIndex;
      
      // beyond the segment or on the last segment the index counts from
      // the end of the route
      if (value > 1 || i == n-2) {
        segIndex = i+1-n;
      } else {
        segIndex = i;
      }

      temp = new RouteParams(
        segIndex, value, translates[i], 
        isPointDistance(), getMode(), getAngleOffset());
      
      // compute the actual box in order to take it's angle and distance into
      // account...
      Outline q = computeRoute(
        quad.getSize(), edge, source, target, temp);

      double dist = Point2.distance(q.getCenter(), center);
      double penalty = Math.abs(temp.getDistance());
      
      // penalize a segment when the projection of the label's center lies
      // outside of it
      LineSegment seg = route.getSegment(i);
      double D = seg.getLength();
      proj = projectOntoLine(center, seg.getStart(), seg.getDirection());
      double one = Point2.distance(start, proj);
      double other = Point2.distance(endPoint, proj);

      // The projection falls outside the segment when one end is farther from it than the
      // segment's length. The overhang from the nearer end is then added with weight 1.1.
      if (one > D && other < one) {
        penalty += 1.1*Math.abs(other);
      } else if (other > D && one < other) {
        penalty += 1.1*Math.abs(one);
      }
        
      // favor the current segment
      if (side == MODE_END && index != i) {
        penalty += 5; 
      }
      
      // Being nearer by more than 0.0001 always wins. The penalty only decides between placements
      // that land within 0.0001 of the label's centre.
      if (dist+0.0001 < best || (dist < 0.0001 && penalty < distance)) 
      {
        bestRoute = temp;
        best = dist;
        distance = penalty;
        p1 = param;
      }
       
      if (NodeRealizer.debugFlag) {
        break;
      }
    }

    if (bestRoute.getSegmentIndex() >= 0) {
      index = bestRoute.getSegmentIndex();
    } else {
      index = bestRoute.getSegmentIndex() + (n-1);
    }
    
    Outline qmin = qs0[index];
    Outline qmax = qs1[index];
    
    Point2 pmin = qmin.getCenter();
    Point2 pmax = qmax.getCenter();

    // Without params, the boxes are rebuilt with the chosen distance and the range is widened to
    // include the chosen ratio.
    if (params == null) {
      qs0 = new Outline[route.getPointCount()-1];
      qs1 = new Outline[route.getPointCount()-1];
      translates = new double[route.getPointCount()-1];
      
      // compute all the initial variable states for the box positions
      for (i = 0; i < n-1; ++i) {
        qs0[i] = new Outline(
            0, 0.0, 0.0, 0.0);
        qs1[i] = new Outline(
            0, 0.0, 0.0, 0.0);
  
        LineSegment segment = route.getSegment(i);
  
        translates[i] = bestRoute != null ? bestRoute.getDistance() : 
          getMode() == MODE_NONE ? getPadding(): edgeDistance(quad, segment);
        initSegmentBoxes(route, i, quad.getSize(), edge, source, target, qs0[i], qs1[i], 
          bestRoute.getDistance());
        if (NodeRealizer.debugFlag) {
          break;
        }
      }

      p1 = computeParamRange(index, route, qs0, qs1);
      if (bestRoute.getRatio() < MODE_NONE) {
        p1[0] = Math.min(p1[0], bestRoute.getRatio());
      }
      if (bestRoute.getRatio() > 1) {
        p1[1] = Math.max(p1[1], bestRoute.getRatio());
      }
      p1[0] = Math.min(p1[0], bestRoute.getRatio());
      p1[1] = Math.max(p1[1], bestRoute.getRatio());
    }

    double[] var = new double[4];

    // add in clipping along the box's tangent at the endpoints
    if (p1[0] < MODE_NONE) {
      DoublePair move = new DoublePair(pmax, pmin);
      move.normalize();
      move.scale(p1[0]);
      var[0] = pmin.getX()+move.getDx();
      var[1] = pmin.getY()+move.getDy();
    } else if (p1[0] > MODE_NONE) {
      double movex = pmax.getX() - pmin.getX();
      double movey = pmax.getY() - pmin.getY();
      var[0] = pmin.getX() + movex*p1[0];
      var[1] = pmin.getY() + movey*p1[0];
      if (NodeRealizer.debugFlag) {
        var[0] = pmin.getX();
        var[1] = pmin.getY();
      }
    } else {
        var[0] = pmin.getX();
        var[1] = pmin.getY();
    }

    if (p1[1] > 1) {
      DoublePair move = new DoublePair(pmax, pmin);
      move.normalize(); 
      move.scale(p1[1]);
      var[2] = pmax.getX()+move.getDx();
      var[3] = pmax.getY()+move.getDy();
    } else if (p1[1] < 1) {
      // interpolate orthogonal start and end points
      double movex = pmax.getX() - pmin.getX();
      double movey = pmax.getY() - pmin.getY();

      var[2] = pmin.getX() + movex*p1[1];
      var[3] = pmin.getY() + movey*p1[1];
      if (NodeRealizer.debugFlag) {
        var[2] = pmax.getX();
        var[3] = pmax.getY();
      }
    } else {
      var[2] = pmax.getX();
      var[3] = pmax.getY();
    }
    
    // With end set, a new RouteParams is returned whose angle offset is measured against the
    // chosen segment; otherwise bestRoute itself is updated and returned.
    if (end) {
      LineSegment seg = route.getSegment(index);
      double delta = bestRoute.getAngleOffset() - DoublePair.angleBetween(new DoublePair(1,0), seg.getDirection());
      
      // Java's % keeps the sign of delta, so the angle lies strictly between -2π and 2π.
      double angle = delta % (2*Math.PI);
      RouteParams retVal = new RouteParams(
        bestRoute.getSegmentIndex(), bestRoute.getRatio(), bestRoute.getDistance(),
        bestRoute.isPointDistance(), bestRoute.getMode(), angle);
      
      retVal.setEndpoints(var[0], var[1], var[2], var[3]);
      return retVal;
    }
    
    bestRoute.setEndpoints(var[0], var[1], var[2], var[3]);   

    return bestRoute;
  }

  /**
   * Foot of the perpendicular from p0 onto the line through p1 with direction vec; a zero vec
   * gives NaN. For p0 (4,7), p1 (0,0) and vec (10,0), alpha is 0.4 and the result is (4,0).
   */
  private static Point2 projectOntoLine(Point2 p0, Point2 p1, DoublePair vec) {
    double alpha;
  
    double v1x = p0.x - p1.x;
    double v1y = p0.y - p1.y;
  
    double v2x = vec.getDx();
    double v2y = vec.getDy();  
    
    alpha = (v1x*v2x + v1y*v2y) / (v2x*v2x + v2y*v2y);
    
    return new Point2(p1.x + alpha * v2x, p1.y + alpha * v2y);    
  }
  
}
