package app.route;

import app.core.LayoutSnapshot;
import app.base.Config;
import app.base.EdgeCursor;
import app.base.Node2;
import app.base.NodeCursor;
import app.base.NodeList;
import app.base.NodeMarks;
import app.base.NodePredicate;
import app.geom.Point2;
import app.geom.Segment2;
import app.layout.DecodeContext;
import app.layout.NodeBounds;
import app.layout.NodeBox;
import app.layout.data.Keys;
import app.util.ListSorter;
import app.util.OrderedMap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Computes candidate bus segments. Free rectangles between node and edge obstacles are
 * found by a sweep in horizontal and vertical direction, and a segment through the center
 * of each free rectangle becomes a candidate.
 */
class BusRouting {
  /**
   * left side of the rectangle
   */
  private static final byte SIDE_LEFT = 3;
  /**
   * right side of the rectangle
   */
  private static final byte SIDE_RIGHT = 1;
  /**
   * top side of the rectangle
   */
  private static final byte SIDE_TOP = 2;
  /**
   * bottom side of the rectangle
   */
  private static final byte SIDE_BOTTOM = 4;
  /**
   * center
   */
  private static final byte SIDE_CENTER = 0;

  /**
   * the fraction of the expanded bounds at which a distance penalty is capped
   */
  private final double fraction;
  /**
   * the routing option
   */
  private final RoutingOptions settings;
  /**
   * whether all sides of marked nodes are obstacles
   */
  private boolean preferred;
  /**
   * the threshold for bundling
   */
  private double threshold;
  /**
   * the maximum number of routes
   */
  private int maxRoutes;
  /**
   * the expanded bounds
   */
  private Rectangle2D expandedBounds;
  /**
   * the bounds
   */
  private Rectangle2D bounds;

  /**
   * creates an instance
   * @param settings the settings for bus routing
   */
  BusRouting(final RoutingOptions settings) {
    this.settings = settings;
    // Distance penalties are capped per axis at 40% of the expanded bounds, so one far-off node
    // cannot outweigh all the others. For example, a 500-wide expanded area caps each x term at
    // 200.
    this.fraction = 0.4d;
    this.preferred = false;
  }
  /**
   * returns the maximum amount of routes in a given search direction
   * @return the maximum amount of routes
   */
  int getMaxRoutes() {
    return maxRoutes;
  }
  /**
   * sets the maximum amount of routes
   * @param maxRoutes the maximum amount of routes
   */
  void setMaxRoutes(final int maxRoutes) {
    this.maxRoutes = maxRoutes;
  }
  /**
   * returns the threshold below which further segments are dropped
   * @return the lowest value that is to be considered as a threshold for bundling segments
   */
  double getThreshold() {
    return threshold;
  }
  /**
   * sets the threshold value
   * @param threshold the new threshold value
   */
  void setThreshold(final double threshold) {
    this.threshold = threshold;
  }
  /**
   * checks if all sides of marked nodes are obstacles
   * @return {@code true} if all sides of marked nodes are obstacles and {@code false} otherwise
   */
  boolean isPreferred() {
    return preferred;
  }
  /**
   * sets whether all sides of marked nodes are obstacles
   * @param preferred the new value
   */
  void setPreferred(final boolean preferred) {
    this.preferred = preferred;
  }
  /**
   * Calculates the routable segments for the bus.
   * @param dc The layout graph
   * @param nc The nodes of the bus
   * @return The routable segments for the bus
   */
  List route(DecodeContext dc, NodeCursor nc) {
    // calc bounds of the given nodes
    computeBounds(dc, nc);
    // Index 0 always holds horizontal data and index 1 vertical data. The rectangle and segment
    // arrays below rely on the same order.
    final boolean[] dirs = {true, false}; // horizontal, vertical
    List[] rectangles = new List[] {new NodeList(), new NodeList()};
    collectFreeRectangles(dc, dirs[0], rectangles[0]);
    collectFreeRectangles(dc, dirs[1], rectangles[1]);
    List[] segmentsLists = {new NodeList(), new NodeList()};
    addCandidates(rectangles[0], segmentsLists[0], dirs[0]
        , settings.isGridEnabled());
    addCandidates(rectangles[1], segmentsLists[1], dirs[1]
        , settings.isGridEnabled());
    // Grid snapping can reject every candidate in a thin rectangle. In that case the candidates
    // are built again without snapping, appending to lists that may already be partly filled.
    if (hasEmptyList(segmentsLists) && settings.isGridEnabled()) {
      addCandidates(rectangles[0], segmentsLists[0], dirs[0],
          false);
      addCandidates(rectangles[1], segmentsLists[1], dirs[1],
          false);
    }
    // The fallback segment runs horizontally from centerX - 10 to centerX + 10 at the center of
    // the expanded bounds, so the result is never empty. Only the horizontal list receives it.
    if (hasEmptyList(segmentsLists)) {
      // still empty, force a short segment at the center
      LineSegment seg = new LineSegment(expandedBounds.getCenterX() - 10, expandedBounds.getCenterY(),
          expandedBounds.getCenterX() + 10, expandedBounds.getCenterY());
      segmentsLists[0].add(new BusSegment(seg, true, expandedBounds));
    }
    return selectSegments(dc, segmentsLists, nc);
  }
  /**
   * Creates the list of segments based on the given candidate segments
   * @param dc The layout graph
   * @param segmomentLists The candidate segments for each direction
   * @return The segments based on the given candidates
   */
  List createSegments(DecodeContext dc, List[] segmomentLists) {
    // This only sets the starting capacity for two directions of up to maxRoutes each. The list
    // still grows if needed.
    List list = new ArrayList(2 * maxRoutes);
    boolean[] dirs = {true, false}; // horizontal, vertical
    for (int i = 0; i < dirs.length; i++) {
      if (!segmomentLists[i].isEmpty()) {
        Collections.sort(segmomentLists[i], new Comparator() {
          public int compare(Object o1, Object o2) {
            return -RoutingOptions.compare(((Segment2) o1).getLength(),
                ((Segment2) o2).getLength());
          }
        });
        int ii = 0;
        for (Iterator it = segmomentLists[i].iterator(); it.hasNext(); ii++) {
          Segment2 elem = (Segment2) it.next();
          // The longest segment of each direction is always kept, even when it is below threshold
          // or maxRoutes is 0.
          if (ii > 0 && (elem.getLength() < threshold || ii >= maxRoutes)) {
            break;
          }
          Point2 c = elem.getStart();
          Point2 d = elem.getEnd();
          BusSegment seg = new BusSegment(new LineSegment(c.getX(), c.getY(), d.getX(), d.getY()));
          seg.createNode(dc);
          list.add(seg);
        }
      }
    }
    return list;
  }
  /**
   * calculates the bounds of all graph objects
   * @param dc The layout graph
   * @param nodes The nodes to calculate bounds
   */
  private void computeBounds(DecodeContext dc, NodeCursor nodes) {
    // calculate area around bundle
    bounds = NodeBounds.getBounds(dc, nodes);
    int defaultDistance = Math.max(settings.getMinNodeDistance(), settings.getMinEdgeDistance());
    // With the grid enabled, the margin is the larger distance plus one grid step, so snapped
    // tracks still fit. Without it, the margin is twice the larger distance. For example,
    // distances 10 and 15 with spacing 5 give 20 with the grid and 30 without.
    double dist = settings.isGridEnabled() ? defaultDistance + settings.getGridSpacing() : (defaultDistance * 2);

    expandedBounds = new Rectangle2D.Double(bounds.getX() - dist, bounds.getY() - dist
        , bounds.getWidth() + 2 * dist, bounds.getHeight() + 2 * dist);
  }
  /**
   * calculates the empty rectangles in the given direction
   * @param dc The layout graph
   * @param horizontal {@code true} - if the horizontal line has to be inserted
   * @param list The list that receives the rectangles
   */
  private void collectFreeRectangles(DecodeContext dc, boolean horizontal, final List list) {
    RectangleSweep rs = new RectangleSweep() {
      protected void addRectangle(double x, double y, double w, double h) {
        list.add(new Rectangle2D.Double(x, y, w, h));
      }
    };
    // calculate free rectangles in the given direction
    rs.runSweep(dc, horizontal, expandedBounds, dc.nodes(), dc.edges());
  }
  /**
   * adds a candidate segment for each rectangle
   * @param list The rectangles to calculate
   * @param segments The segments to calculate
   * @param horizontal {@code true} if horizontal line can be inserted
   * @param enclosing {@code true} if the segments are snapped
   */
  private void addCandidates(final Collection list, final List segments, boolean horizontal, boolean enclosing) {
    // create a center segment for each free rectangle
    for (Iterator it = list.iterator(); it.hasNext();) {
      Rectangle2D rect = (Rectangle2D) it.next();
      LineSegment seg = sideSegment(rect, SIDE_CENTER, horizontal,
          enclosing, settings.getGridInfo().getOrigin(), settings.getGridSpacing());
      if (seg == null) {
        continue;
      }
      // mark rectangles that do not intersect the calculated bounding box
      boolean enclose = !bounds.intersects(rect);
      segments.add(new BusSegment(seg, enclose, rect));
    }
  }
  /**
   * creates the segments that can be selected
   * @param dc The layout graph
   * @param segments The candidate segments
   * @param nodes The nodes of the bus
   * @return The segments that can be selected
   */
  private List selectSegments(DecodeContext dc, List[] segments, NodeCursor nodes) {
    // This map holds the rounded penalty per segment node. It must stay alive until the final sort
    // below, and it is disposed only after that sort.
    NodeMarks markRedo = dc.createNodeMap();

    // take the best distinct candidates from each direction
    // later this set will be cleaned from separation lines that are too close
    ArrayList sX = new ArrayList(2 * maxRoutes);

    for (int i = 0; i < segments.length; i++) {
      List segmentList = segments[i];
      if (segmentList.size() == 0) {
        continue;
      }
      // now only keep the longest lines
      ArrayList segmentCandidates = pickLongest(segmentList);
      // calc the proposed weighted position
      assignPositions(dc, segmentCandidates, nodes, markRedo);
      // and take the best that are not too close to an already taken one
      int added = 0;
      for (int ii = 0; ii < segmentCandidates.size(); ii++) {
        BusSegment seg = (BusSegment) segmentCandidates.get(ii);
        // A rejected candidate's node is removed from the graph, because assignPositions created a
        // node for every candidate.
        if (!(added < maxRoutes && hasNoConflict(sX, seg))) {
          dc.removeNode(seg.getNode());
          continue;
        }
        sX.add(seg);
        added++;
      }
      // If every candidate conflicted, the best one is kept anyway. Its node was already removed
      // just above.
      if (added == 0) {
        sX.add(segmentCandidates.get(0));
      }
    }
    // The merged list of both directions is ordered by penalty, then by inside before outside,
    // then by length.
    Collections.sort(sX, segmentOrder(markRedo));
    dc.disposeNodeMap(markRedo);
    return sX;
  }
  /**
   * select the longest segments
   * @param segmentList the segments to calculate
   * @return The longest segment and all further segments above the threshold
   */
  private ArrayList pickLongest(final List segmentList) {
    // This sorts the caller's list in place, longest first.
    Collections.sort(segmentList, new Comparator() {
      public int compare(Object o1, Object o2) {
        return -RoutingOptions.compare(((BusSegment) o1).getLength(),
            ((BusSegment) o2).getLength());
      }
    });
    ArrayList list = new ArrayList(segmentList.size());
    for (Iterator it = segmentList.iterator(); it.hasNext();) {
      BusSegment seg = (BusSegment) it.next();
      // The strict comparison drops segments exactly equal to threshold. The first segment is
      // always taken, so the result is never empty for a non-empty input.
      if (seg.getLength() > threshold || list.isEmpty()) {
        list.add(seg);
      } else {
        break;
      }
    }
    return list;
  }
  /**
   * calculates the distance penalties of the given segments and sorts them
   * @param dc the layout graph
   * @param segmentList the segments to calculate
   * @param nodes the nodes to calculate
   * @param markRedo the map that receives the penalties
   */
  private void assignPositions(DecodeContext dc, final List segmentList
      , NodeCursor nodes, NodeMarks markRedo) {
    if(segmentList.isEmpty()) {
      return;
    }
    NodeMarks marks = dc.createNodeMap();
    // make Rectangles from Nodebounds
    for (nodes.reset(); nodes.hasCurrent(); nodes.next()) {
      // Node bounds are cached as rectangles so they are converted only once, not once per
      // segment.
      marks.set(nodes.current(), toRectangle(dc.getNodeLayout((Object) nodes.current())));
    }

    // now check for fraction of expanded bounds
    double xCut = fraction * expandedBounds.getWidth();
    double yCut = fraction * expandedBounds.getHeight();

    for (Iterator it = segmentList.iterator(); it.hasNext();) {
      // see if ordinates lie within bounds (way off should get big penalty)
      BusSegment bs = (BusSegment) it.next();
      // The node is created here so the penalty can be stored on it. Callers must remove it for
      // unused segments.
      bs.createNode(dc);
      double miss = 0;
      for (nodes.reset(); nodes.hasCurrent(); nodes.next()) {
        Rectangle2D rect = (Rectangle2D) marks.get(nodes.current());
        // The penalty is the sum, over the bus nodes, of the x gap and the y gap between the
        // segment's free rectangle and each node. Each gap is capped at xCut or yCut. Overlapping
        // or touching rectangles add 0.
        miss = miss + Math.min(Math.abs(rectOverlap(bs.getRectangle(), rect
            , true)), xCut)
            + Math.min(Math.abs(rectOverlap(bs.getRectangle(), rect
                , false)), yCut);
      }
      // Rounding to whole units makes nearly equal penalties tie, so the length-based and
      // inside/outside tie-breakers decide.
      markRedo.setDouble(bs.getNode(), Math.floor(miss + 0.5));
    }
    dc.disposeNodeMap(marks);
    Collections.sort(segmentList, segmentOrder(markRedo));
  }
  /**
   * checks that no segment conflicts with the given segment
   * @param list the list of segments to check
   * @param seg the segment to check
   * @return {@code true} if there is no conflicting segments and {@code false} otherwise
   */
  private boolean hasNoConflict(final Collection list, final BusSegment seg) {
    for (Iterator it = list.iterator(); it.hasNext();) {
      BusSegment bse = (BusSegment) it.next();
      // Two segments conflict only if they have the same orientation and their positions are
      // strictly less than twice the minimum edge distance apart. For example, with a distance of
      // 5, positions 100 and 109 conflict, but 100 and 110 do not.
      if (!(bse.isHorizontal() == seg.isHorizontal()) || !(bse.getPosition() - 2.0
          * settings.getMinEdgeDistance() < seg.getPosition()) || !(seg.getPosition()
          < bse.getPosition() + 2.0 * settings.getMinEdgeDistance())) {
        continue;
      }
      return false;
    }
    return true;
  }
  /**
   * Prepares which segment should be drawn first
   * @param markRedo the penalties of the segments
   * @return A comparator by penalty, marked segments first, then longer segments first
   */
  private Comparator segmentOrder(final NodeMarks markRedo) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        BusSegment bs1 = (BusSegment) o1;
        BusSegment bs2 = (BusSegment) o2;
        int xDiff = RoutingOptions.compare(markRedo.getDouble(bs1.getNode())
            , markRedo.getDouble(bs2.getNode()));
        if (xDiff != 0) {
          return xDiff;
        }
        // This branch is taken when both segments are outside or both are inside; the longer one
        // comes first.
        if (!(bs1.isOutsideBounds() != bs2.isOutsideBounds())) {
          return -RoutingOptions.compare(bs1.getLength(), bs2.getLength());
        }
        // Segments inside the bounds come before segments outside them.
        if (bs2.isOutsideBounds()) {
          return -1;
        }
        return 1;
      }
    };
  }
  /**
   * creates debug nodes for the given rectangles
   * @param dc the layout graph
   * @param bounds the rectangles to show
   */
  private void debugRectangles(DecodeContext dc, List[] bounds) {
    Config dataProvider = (Config) dc
        .getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
    for (int ii = 0; ii < bounds.length; ii++) {
      for (Iterator it = bounds[ii].iterator(); it.hasNext();) {
        Rectangle2D next = (Rectangle2D) it.next();
        Node2 node = dc.createNode();
        dc.setSize(node, next.getWidth(), next.getHeight());
        dc.setLocation(node, next.getX(), next.getY());
        dataProvider.set(node, "bbRectangle");
      }
    }
  }
  /**
   * calculates the gap between two segments in one dimension
   * @param bn1 first segment
   * @param bn2 second segment
   * @param horiz {@code true} to compare x coordinates and {@code false} for y coordinates
   * @return the gap, see {@link #intervalGap(double, double, double, double)}
   */
  private static double overlapAlong(LineSegment bn1, LineSegment bn2, boolean horiz) {
    double x11 = horiz ? bn1.getX1() : bn1.getY1();
    double x12 = horiz ? bn1.getX2() : bn1.getY2();
    double x21 = horiz ? bn2.getX1() : bn2.getY1();
    double x22 = horiz ? bn2.getX2() : bn2.getY2();
    return intervalGap(Math.min(x11, x12), Math.max(x11, x12), Math.min(x21, x22),
        Math.max(x21, x22));
  }
  /**
   * calculates the gap between two rectangles in one dimension
   * @param rect1 the first rectangle to compare
   * @param rect2 the second rectangle to compare
   * @param horiz {@code true} to compare along the x axis and {@code false} along the y axis
   * @return the gap, see {@link #intervalGap(double, double, double, double)}
   */
  private static double rectOverlap(Rectangle2D rect1, Rectangle2D rect2, boolean horiz) {
    return intervalGap(horiz ? rect1.getX() : rect1.getY(),
        horiz ? rect1.getX() + rect1.getWidth() : rect1.getY() + rect1.getHeight(),
        horiz ? rect2.getX() : rect2.getY(),
        horiz ? rect2.getX() + rect2.getWidth() : rect2.getY() + rect2.getHeight());
  }
  /**
   * computes the gap between the two intervals: negative if the second interval lies
   * before the first, positive if it lies after the first, and 0 if they overlap or touch.
   * @param i1Min the beginning of the first interval
   * @param i1Max the end of the first interval
   * @param i2Min the beginning of the second interval
   * @param i2Max the end of the second interval
   * @return i2Max - i1Min or i2Min - i1Max if there is a gap, 0 otherwise
   */
  private static double intervalGap(double i1Min, double i1Max, double i2Min, double i2Max) {
    // if gap, return that gap
    if (i2Max < i1Min) {
      // A negative result means the second interval lies entirely before the first.
      return i2Max - i1Min;
    }
    if (i1Max < i2Min) {
      return i2Min - i1Max;
    }
    // else return 0, no gap
    return 0;
  }
  /**
   * Generates the segment located on a specified side or the center of a rectangle.
   * @param rect The rectangle
   * @param side The side of the rectangle or its center
   * @param horizontal {@code true} if the horizontal line can be inserted and {@code false} otherwise
   * @param enclosing {@code true} if the segment is snapped
   * @param point The point whose coordinate is used for snapping
   * @param trackWidth The spacing used for snapping
   * @return The segment or {@code null} if there is none
   */
  static LineSegment sideSegment(Rectangle2D rect, byte side, boolean horizontal
      , boolean enclosing, Point2 point, int trackWidth) {
    double segmentstart;
    double segmentend;
    double position;
    switch (side) {
    case SIDE_TOP:
      // Side positions are rounded inward: floor for max edges and ceil for min edges. The center
      // is rounded up. Side cases override the given orientation.
      position = Math.floor(rect.getMaxY());
      horizontal = true;
      break;
    case SIDE_RIGHT:
      position = Math.floor(rect.getMaxX());
      horizontal = false;
      break;
    case SIDE_BOTTOM:
      position = Math.ceil(rect.getMinY());
      horizontal = true;
      break;
    case SIDE_LEFT:
      position = Math.ceil(rect.getMinX());
      horizontal = false;
      break;
    case SIDE_CENTER:
      position = horizontal ? Math.ceil(rect.getCenterY())
          : Math.ceil(rect.getCenterX());
      break;
    default:
      return null;
    }
    // The segment spans the rectangle's extent along its orientation, rounded inward to whole
    // units.
    segmentstart = horizontal ? Math.ceil(rect.getMinX())
        : Math.ceil(rect.getMinY());
    segmentend = horizontal ? Math.floor(rect.getMaxX())
        : Math.floor(rect.getMaxY());

    // possibly snap value to horizontal/vertical grid
    if (enclosing) {
      // snap the position and both ends of the segment
      position = RoutingOptions.snapWithin(position,
          (int) (horizontal ? point.getX() : point.getY()),
          trackWidth, horizontal ? rect.getMinY() : rect.getMinX(),
          horizontal ? rect.getMaxY() : rect.getMaxX());
      segmentstart = RoutingOptions.snapToGrid(segmentstart,
          (int) (horizontal ? point.getX() : point.getY()),
          trackWidth, true);
      segmentend = RoutingOptions.snapToGrid(segmentend,
          (int) (horizontal ? point.getX() : point.getY()),
          trackWidth, false);

      // reject if snapping failed or the segment vanished
      if (Double.isNaN(position) || Double.isNaN(segmentstart)
          || Double.isNaN(segmentend) || segmentend < segmentstart) {
        return null;
      }
    }
    if (horizontal) {
      return new LineSegment(segmentstart, position, segmentend
          , position);
    } else {
      return new LineSegment(position, segmentstart, position
          , segmentend);
    }
  }
  /**
   * converts a node bounds to fit a rectangle
   * @param nodeBounds the bounds to convert
   * @return the converted rectangle
   */
  static Rectangle2D toRectangle(NodeBox nodeBounds) {
    return new Rectangle2D.Double(nodeBounds.getX(), nodeBounds.getY(),
        nodeBounds.getWidth(), nodeBounds.getHeight());
  }
  /**
   * checks if the given array has an empty collection or not
   * @param segementLists the array to check
   * @return {@code true} if the given array is null or one of its collections is empty
   */
  static boolean hasEmptyList(Collection[] segementLists) {
    if (segementLists == null) {
      return true;
    }
    for (int ii = 0; ii < segementLists.length; ii++) {
      if (segementLists[ii].isEmpty()) {
        return true;
      }
    }
    return false;
  }
  /**
   * returns the settings of the given bus routing
   * @param busRouting the bus routing
   * @return the settings for bus routing
   */
  static RoutingOptions getSettings(BusRouting busRouting) {
    return busRouting.settings;
  }
  /**
   * checks if all sides of marked nodes are obstacles for the given bus routing
   * @param busRouting the bus routing to check
   * @return {@code true} if all sides of marked nodes are obstacles and {@code false} otherwise
   */
  static boolean hasPreference(BusRouting busRouting) {
    return busRouting.preferred;
  }

  private abstract class RectangleSweep {
    private Rectangle2D bounds;
    private boolean horizontal;
    private ArrayList events;

    protected RectangleSweep() {
    }

    private void runSweep(DecodeContext dc, boolean horizontal, Rectangle2D bounds
        , NodeCursor nodes, EdgeCursor edges) {
      nodes.reset();
      edges.reset();
      // With no nodes and no edges, no rectangles are produced at all, not even the whole bounds.
      if (nodes.size() == 0 && edges.size() == 0) {
        return;
      }

      this.horizontal = horizontal;
      this.bounds = bounds;

      // The capacity allows two events per obstacle. Marked nodes may add up to four side
      // obstacles, plus the two boundary events.
      events = new ArrayList((2 * nodes.size() + edges.size()
          + 2) * 2);

      // fill in with rectangles (in vector terms), 2 sweep events each, 1 left, 1 right
      addNodeObstacles(dc, nodes);
      addEdgeObstacles(dc, edges);

      if (horizontal) {
        // add standard bounds event lines (only bottom and top)
        SweepEvent se = new SweepEvent(bounds.getMaxX() + 1,
            bounds.getMinY(), bounds.getMaxY());
        events.add(se);
        events.add(new SweepEvent(bounds.getMinX() - 1, se));
      } else {
        // add standard bounds event lines (only left and right)
        SweepEvent se = new SweepEvent(bounds.getMaxY() + 1,
            bounds.getMinX(), bounds.getMaxX());
        events.add(se);
        events.add(new SweepEvent(bounds.getMinY() - 1, se));
      }
      // order events from left to right
      // closing events before opening events at the same coordinate
      Collections.sort(events);
      // sweep line
      // free space map, sorted by coordinate
      OrderedMap active = new OrderedMap();
      // add a default "from infinity to -infinity at x=-infinity" event
      active.add(new SweepEntry(-Double.MAX_VALUE
          , -Double.MAX_VALUE));
      active.add(new SweepEntry(Double.MAX_VALUE
          , -Double.MAX_VALUE));
      // obstacles currently being swept over
      HashSet siblings = new HashSet();
      // and sweep the line, creating free rectangles in between obstacles
      LayoutSnapshot nodeIter = LayoutSnapshot.forGraph(dc);

      for (int i = 0, iEnd = events.size(); i < iEnd; ++i) {
        // This presumably checks the graph snapshot on every event; it is called once per
        // iteration.
        nodeIter.check();
        SweepEvent event = (SweepEvent) events.get(i
            );

        // sweep, on opening or closing of an obstacle
        // find cell before obstacle in sweep map
        SweepEntry searchKey = new SweepEntry(SweepEvent.getMinValue(event)
            , SweepEvent.getCoordinate(event));
        OrderedMap.Entry ceiled = active.locate(searchKey);
        // opening of an obstacle
        if (SweepEvent.isOpenEvent(event)) {
          // emit the free space of all cells below the end of the obstacle
          while (ceiled != null) {
            // This gives the sign of the cell start compared with the obstacle's upper end. The
            // loop emits space only for cells that start strictly below it.
            int atOpening = ((SweepEntry) ceiled.getValue()).coordinate
                < SweepEvent.getMaxValue(event)
                ? -1 : ((SweepEntry) ceiled.getValue()).coordinate
                    == SweepEvent.getMaxValue(event)
                    ? 0 : 1;

                if (atOpening < 0) {
                  // empty space, add and search next obstacle
                  emitGaps(siblings, event, (SweepEntry) ceiled
                      .getValue(), Math.min(SweepEvent.getMaxValue(event)
                          , ((SweepEntry) ceiled.next()
                              .getValue()).coordinate));
                  ceiled = ceiled.next();
                } else {
                  break;
                }
          }
          // the obstacle is now being swept over
          siblings.add(event);
        } else {
          // remove the opening event of the obstacle from the swept set
          siblings.remove(SweepEvent.getPartner(event));

          // find the cell at the upper end of the obstacle
          OrderedMap.Entry lastLower = active.locate(new SweepEntry(SweepEvent.getMaxValue(event)
              , Double.NaN));
          double y2 = ((SweepEntry) lastLower.getValue())
              .value;

          // At a closing event, a new cell starts at the obstacle's lower end. Its free space
          // begins at this event coordinate, because searchKey's value is the coordinate.
          OrderedMap.Entry openChild = active.insertAfter(ceiled, searchKey);
          // both ends lie in the same cell, continue after the new entry
          if (ceiled.equals(lastLower)) {
            lastLower = openChild;
          }

          // free space above the obstacle keeps its old value
          OrderedMap.Entry rightChild = active.insertAfter(lastLower
              , new SweepEntry(SweepEvent.getMaxValue(event), y2));

          // delete the entries covered by the obstacle
          if (!openChild.next().equals(rightChild)) {
            // Cells that lie strictly within the obstacle's span are reset. Their space is now
            // free from this coordinate on.
            active.removeRange(openChild.next(), rightChild.previous());
          }
        }
      }
    }
    /**
     * calculates the rectangles of the free space next to an obstacle
     * @param siblings the obstacles currently being swept over
     * @param obstacle the obstacle that opens
     * @param emptySpace the entry of the free space
     * @param x2 the end of the free space
     */
    private void emitGaps(HashSet siblings, SweepEvent obstacle,
        SweepEntry emptySpace, double x2) {
      double x1 = Math.max(SweepEvent.getMinValue(obstacle), emptySpace.coordinate);
      // w is the sweep-direction depth of the free space, from where the cell became free up to
      // the opening obstacle.
      double w = SweepEvent.getCoordinate(obstacle) - emptySpace.value;
      // skip gaps that are too thin or too short
      if (!(w > RoutingOptions.EPSILON && x2 - x1 > RoutingOptions.EPSILON)) {
        return;
      }
      // check for free gaps between obstacles
      ArrayList scan = new ArrayList();
      SweepBoundary startSweep = new SweepBoundary(x1, true);
      scan.add(startSweep);
      SweepBoundary endSweep = new SweepBoundary(x2, false);
      scan.add(endSweep);

      // add the obstacles for the scan
      for (Iterator it = siblings.iterator(); it.hasNext();) {
        SweepEvent sib = (SweepEvent) it.next();
        scan.add(new SweepBoundary(SweepEvent.getMinValue(sib), true));
        scan.add(new SweepBoundary(SweepEvent.getMaxValue(sib), false));
      }
      // order and sweep for empty space left to right
      Collections.sort(scan);

      // whether the start of the free space was reached
      boolean started = false;
      // number of obstacles covering the current position
      int cover = 0;
      double emptyStart = Double.NaN;
      for (int i = 0, iEnd = scan.size(); i < iEnd; ++i) {
        SweepBoundary sweep = (SweepBoundary) scan.get(i);
        // Boundaries are compared by identity here, because compareTo orders only by position.
        // Obstacles that coincide with x1 or x2 may sort either side of them.
        if (sweep.equals(startSweep)) {
          // empty space starts here
          started = true;
          emptyStart = x1;
        } else if (sweep.equals(endSweep)) {
          // covered up to the end, no rectangle
          if (cover != 0) {
            return;
          }
          // empty space until the end
          emitRectangle(emptySpace.value, emptyStart, w
              , x2 - emptyStart);
          return;
        } else if (sweep.opening) {
          // Before startSweep, cover can go negative when an obstacle closes early. Space then
          // only opens once started is true.
          if (cover == 0 && started) {
            // there is empty space, that is not broken yet, break it
            emitRectangle(emptySpace.value, emptyStart
                , w, sweep.position - emptyStart);
          }
          // obstacle opens
          cover++;
        } else {
          --cover;
          if (cover == 0) {
            // obstacle closes, empty space starts
            emptyStart = sweep.position;
          }
        }
      }
    }
    /**
     * generates edge obstacles
     * @param dc the layout graph
     * @param edges the edges of the graph
     */
    private void addEdgeObstacles(DecodeContext dc, EdgeCursor edges) {
      // only segments parallel to the sweep direction become obstacles
      for (edges.reset(); edges.hasCurrent(); edges.next()) {
        // go through all bendpoints of this edge and split these into segments
        Point2[] points = RoutingOptions.toPointArray(dc.getEdgeLayout(edges.current())
            .getPoints());
        for (int i = 1; i < points.length
            ; i++) {
          LineSegment segment = new LineSegment(points[i - 1
            ].x, points[i - 1].y, points[i].x, points[i].y
            );

          // create and sweep an obstacle for this
          Rectangle2D enlarged = RoutingOptions.enlargeSegment(segment,
              BusRouting.getSettings(BusRouting.this).getMinEdgeDistance());
          // Only edge segments parallel to the sweep direction block it. Crossing segments are
          // ignored, so a bus may cross them.
          if (horizontal && RoutingOptions.isEqual(segment.getY1(),
              segment.getY2()) || !horizontal
              && RoutingOptions.isEqual(segment.getX1(),
                  segment.getX2())) {
            addObstacle(enlarged);
          }
        }
      }
    }
    /**
     * creates node obstacles
     * @param dc the layout graph
     * @param nodes the nodes of the graph
     */
    private void addNodeObstacles(DecodeContext dc, NodeCursor nodes) {
      double defaultDistance = Math.max(BusRouting.getSettings(BusRouting.this).getMinNodeDistance(), BusRouting.getSettings(BusRouting.this).getMinEdgeDistance());

      NodePredicate nodeFilter = dc
          .getDataProvider(Keys.NODE_PREDICATE);

      for (nodes.reset(); nodes.hasCurrent(); nodes.next()) {
        Node2 node = nodes.current();
        NodeBox nodeBounds = dc.getNodeLayout((Object) node);
        Rectangle2D enlarged = RoutingOptions.enlargeRect(nodeBounds.getX(),
            nodeBounds.getY(), nodeBounds.getWidth(),
            nodeBounds.getHeight(), defaultDistance);
        // unmarked nodes block their enlarged bounds, marked nodes only their sides
        if (nodeFilter != null && nodeFilter.test(node)) {
          // When preferred is set, a marked node blocks with all four sides. Otherwise it blocks
          // only with the two sides given by the index pairs for this direction, which lets the
          // bus pass through its interior.
          if (BusRouting.hasPreference(BusRouting.this)) {
            LineSegment[] normalized = RoutingOptions.getSides(nodeBounds);
            for (int i = 0; i < normalized.length; ++i) {
              addObstacle(RoutingOptions.enlargeSegment(normalized[i],
                  BusRouting.getSettings(BusRouting.this).getMinEdgeDistance()));
            }
          } else {
            LineSegment[] normalized = RoutingOptions.getSides(nodeBounds);
            if (horizontal) {
              addObstacle(RoutingOptions.enlargeSegment(normalized[0],
                  BusRouting.getSettings(BusRouting.this).getMinEdgeDistance()));
              addObstacle(RoutingOptions.enlargeSegment(normalized[2],
                  BusRouting.getSettings(BusRouting.this).getMinEdgeDistance()));
            } else {
              addObstacle(RoutingOptions.enlargeSegment(normalized[1],
                  BusRouting.getSettings(BusRouting.this).getMinEdgeDistance()));
              addObstacle(RoutingOptions.enlargeSegment(normalized[3],
                  BusRouting.getSettings(BusRouting.this).getMinEdgeDistance()));
            }
          }
        } else {
          addObstacle(enlarged);
        }
      }
    }
    /**
     * adds an obstacle
     * @param enlarged the rectangle to add
     */
    private void addObstacle(Rectangle2D enlarged) {
      // Obstacles are clipped to the sweep bounds. Those fully outside are dropped, so they
      // produce no events.
      if (bounds.intersects(enlarged)) {
        Rectangle2D isect = bounds.createIntersection(enlarged);
        SweepEvent se = horizontal ? new SweepEvent(isect
            .getMinX(), isect.getMinY(), isect.getMaxY())
          : new SweepEvent(isect.getMinY(), isect.getMinX()
            , isect.getMaxX());
        events.add(se);
        events.add(new SweepEvent(horizontal ? isect
            .getMaxX() : isect.getMaxY(), se));
      }
    }
    /**
     * add rectangles at the specified coordinates
     * @param b1Min the x coordinate of the point
     * @param b1Max the y coordinate of the point
     * @param b2Min the width of the rectangle
     * @param b2Max the height of the rectangle
     */
    private void emitRectangle(double b1Min, double b1Max, double b2Min
        , double b2Max) {
      if (!(b2Min >= RoutingOptions.EPSILON && b2Max >= RoutingOptions.EPSILON)) {
        return;
      }
      if (horizontal) {
        addRectangle(b1Min, b1Max, b2Min, b2Max);
      } else {
        // In the vertical sweep, the sweep axis is y, so the roles of x, y and width, height are
        // swapped back.
        addRectangle(b1Max, b1Min, b2Max, b2Min);
      }
    }
    /**
     * adds a rectangle
     * @param b1Min the x coordinate
     * @param b1Max the y coordinate
     * @param b2Min the width of the rectangle to add
     * @param b2Max the height of the rectangle to add
     */
    protected abstract void addRectangle(double b1Min, double b1Max, double b2Min
        , double b2Max);
  }
  private static class SweepEvent implements Comparable {
    private final double coordinate;
    private final double minValue;
    private final double maxValue;
    private final SweepEvent partner;

    /**
     * A closing event keeps a reference to its opening partner and copies its cross range. The
     * partner is null for opening events.
     */
    private SweepEvent(double coordinate, SweepEvent event) {
      this.coordinate = coordinate;
      partner = event;
      minValue = event.minValue;
      maxValue = event.maxValue;
    }

    private SweepEvent(double coordinate, double minValue, double maxValue) {
      this.coordinate = coordinate;
      this.minValue = minValue;
      this.maxValue = maxValue;
      partner = null;
    }

    private boolean isOpen() {
      return partner == null;
    }

    public int compareTo(Object arg0) {
      SweepEvent rhs = (SweepEvent) arg0;
      int cComp = RoutingOptions.compare(coordinate, rhs.coordinate);
      if (cComp != 0) {
        return cComp;
      }
      if (isOpen() != rhs.isOpen()) {
        // At equal coordinates, closing events come first. See the sort in runSweep.
        return isOpen() ? 1 : -1;
      }
      return 0;
    }

    public String toString() {
      return "SweepEvent{open=" + isOpen() + ", c=" + coordinate + ", min="
          + minValue + ", max=" + maxValue + '}';
    }
    /**
     * returns the minimal value of the sweep event
     * @param event the value to calculate
     * @return the minimal value
     */
    static double getMinValue(SweepEvent event) {
      return event.minValue;
    }
    /**
     * returns the position of sweep event
     * @param event the event to calculate
     * @return the position of the sweep event
     */
    static double getCoordinate(SweepEvent event) {
      return event.coordinate;
    }
    /**
     * checks if the event is open
     * @param event the event to check
     * @return {@code true} if the event is open and {@code false} otherwise
     */
    static boolean isOpenEvent(SweepEvent event) {
      return event.isOpen();
    }
    /**
     * returns the maximum value of the sweep event
     * @param event the event to check
     * @return the maximum value
     */
    static double getMaxValue(SweepEvent event) {
      return event.maxValue;
    }
    /**
     * returns the opening event of a closing sweep event
     * @param event the event to check
     * @return the opening event or {@code null} for an opening event
     */
    static SweepEvent getPartner(SweepEvent event) {
      return event.partner;
    }
  }
  private static class SweepEntry implements Comparable {
    final double coordinate;
    final double value;

    private SweepEntry(double coordinate, double value) {
      this.coordinate = coordinate;
      this.value = value;
    }

    public int compareTo(Object arg0) {
      SweepEntry rhs = (SweepEntry) arg0;
      // Entries are ordered by coordinate alone, so an entry with a NaN value works as a search
      // key.
      return ListSorter.compare(coordinate, rhs.coordinate);
    }

    public String toString() {
      return "SweepEntry{" + "coordinate=" + coordinate + ", value="
          + value + '}';
    }
  }
  private static class SweepBoundary implements Comparable {
    final double position;
    final boolean opening;

    private SweepBoundary(double position, boolean opening) {
      this.position = position;
      this.opening = opening;
    }

    public int compareTo(Object arg0) {
      SweepBoundary rhs = (SweepBoundary) arg0;
      return ListSorter.compare(position, rhs.position);
    }
  }
}
