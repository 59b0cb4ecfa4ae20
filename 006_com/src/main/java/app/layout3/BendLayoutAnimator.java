/*
 * Animates a graph from its current drawing to a computed layout by blending node, port and bend
 * positions. prepareLayout must run first. It snapshots per-node and per-edge values into arrays
 * indexed by cursor position and matches bends to layout points when their counts differ. It also
 * swaps each port's locator for a LinearInterpolation and keeps the old locator in pointMap.
 * interpolate(percent) then moves everything toward the layout, and at percent 1 or above it
 * copies the layout over and gives each port a fixed locator; restoreView puts back the saved
 * scroll and discards pointMap.
 */
package app.layout3;

import app.animation.LayoutAnimation;
import app.geom.Angles;
import app.geom.Point2;
import app.layout.BendList;
import app.layout.DataAccess;
import app.layout.EdgeRouter;
import app.layout.LabelLayoutInfo;
import app.layout.NodeBounds;
import app.layout.NodeLabel2;
import app.linked.BaseGraph;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.Console2;
import graph.transform.PointUtils;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arrays below are sized and filled in prepareLayout by cursor position, so nodes and edges
 * must keep their number and order until the last interpolate call.
 */
final class BendLayoutAnimator implements LayoutAnimation {

  final Graph graph;
  final DataAccess layout;

  Point2D viewCenter;
  double[]  startX;
  double[]  startY;
  double[]  targetX;
  double[]  targetY;
  boolean[]    moved;

  /**
   * Per edge, the x and y distance from each bend slot to its matching layout point; an edge with
   * no layout keeps a null row.
   */
  double[][]   offsetX;
  double[][]   offsetY;
  Point2[]  sourcePoints;
  Point2[]  targetPoints;

  Point2D targetCenter;
  double progress;

  Node3 focusNode;
  EditorView view;

  boolean animate = false;
  boolean keepView = false;
  /**
   * Per edge during matching, slot k holds the index of the element matched from the other list,
   * or -1; it is only read inside prepareLayout.
   */
  int[][]    sortedIndex;
  /**
   * Maps each port candidate to the locator it had before prepareLayout; the containsKey checks
   * make a port shared by several edges get wrapped only once.
   */
  Map   pointMap;

  long duration;


  private boolean enabled = true;
  private final NodeBoundsComputer nodeBounds;
  private LayoutAnimation animation;
  int savedScrollX;
  int savedScrollY;

  public BendLayoutAnimator(EditorView view, DataAccess l,
      NodeBoundsComputer nodeBoundsComputer) {
    this.nodeBounds = nodeBoundsComputer;
    graph = view.getGraph();
    this.view = view;
    // Wrapping the layout lets nodes and edges added after the layout was computed fall back to
    // their current graph values.
    layout = new CachingLayoutData(graph, l);
    duration = 300;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long value) {
    duration = value;
  }

  public void setFocusNode(Node3 node) {
    focusNode = node;
  }

  public boolean isAnimate() {
    return animate;
  }

  public void setAnimate(boolean value) {
    animate = value;
  }

  public void prepareLayout() {
    // The current center is the start point for the focus-node pan in interpolate; the scroll
    // values are put back by restoreView.
    viewCenter = view.getCenter();

    progress = 0;
    savedScrollX = view.getScrollX();
    savedScrollY = view.getScrollY();

    // initialize node info
    int n = graph.getNodeCount();
    startX = new double[n];
    startY = new double[n];
    targetX = new double[n];
    targetY = new double[n];
    moved   = new boolean[n];
    {
      int i = 0;
      for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next(), i++) {
        Node3 v = nc.current();
        NodeBounds nb = layout.getNodeLayout(nc.current());
        startX[i] = graph.getNodeWidth(v);
        startY[i] = graph.getNodeHeight(v);
        targetX[i] = graph.getNodeMinX(v);
        targetY[i] = graph.getNodeMinY(v);

        moved  [i] = nb.getWidth() != targetX[i] || nb.getHeight() != targetY[i];

        // Only the first layout label's position is applied to the realizer's main part; a null or
        // empty array leaves it unchanged.
        NodeLabel2[] labels = layout.getNodeLabels(v);
        if (labels != null && labels.length > 0) {
          NodeRealizer r = graph.getNodeRealizer(v);
          r.getMainPart().setPosition(labels[0].getPosition());
        }
      }
    }

    // initialize edge info
    int m = graph.getEdgeCount();
    offsetX = new double[m][];
    offsetY = new double[m][];
    sortedIndex = new int[m][];
    sourcePoints = new Point2 [m];
    targetPoints = new Point2 [m];
    InterpolationFactory pointInterpolationFactory = new PointInterpolationFactory();

    pointMap = new LinkedHashMap();
    // placeholder entry, removed once all edges are processed
    pointMap.put(null, null);

    int i = 0;
    Rectangle2D.Double edgeBounds = new Rectangle2D.Double();
    for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next(), i++) {
      Edge e = ec.current();
      EdgeRealizer er = graph.getEdgeRealizer(e);
      er.expandBounds(edgeBounds);

      BendList el = layout.getEdgeLayout(e);
      // Skipping here leaves this edge's offset rows and source and target points null.
      if (el == null) {
        Console2.print("EdgeLayout is null! " + e);
        continue;
      }

      int sc = er.getBendCount();
      int tc = el.getPointCount();

      sourcePoints[i] = er.getSourcePoint();
      targetPoints[i] = er.getTargetPoint();

      PortCandidate sp = PortCandidate.getSourcePort(er);
      // While the null placeholder is present, a null port candidate counts as already handled, so
      // getLocator is never called on null.
      if (!pointMap.containsKey(sp)) {
        pointMap.put(sp, sp.getLocator());
        // The port's locator becomes an interpolation from its current point to the layout's
        // point; the stored old locator supplies the factory for the final locator.
        Interpolation interpolation = pointInterpolationFactory.createInterpolation(sourcePoints[i], el.getSourcePoint());
        sp.setLocator(interpolation);
      }

      PortCandidate tp = PortCandidate.getTargetPort(er);
      if (!pointMap.containsKey(tp)) {
        pointMap.put(tp, tp.getLocator());
        Interpolation interpolation = pointInterpolationFactory.createInterpolation(targetPoints[i], el.getTargetPoint());
        tp.setLocator(interpolation);
      }

      if (tc > sc) {
        // more layout points than bends: match each bend to its nearest layout point
        offsetX[i] = new double[tc];
        offsetY[i] = new double[tc];
        sortedIndex[i] = new int[tc];
        Arrays.fill(sortedIndex[i], -1);
        // n = p - j - 1 reserves enough later layout points for the remaining bends, and k only
        // grows, so matches keep their order; with p = 2 and tc = 4, bend 0 searches indices 0 to
        // 2, and if it takes 1, bend 1 searches 2 to 3.
        for (int j = 0, k = 0, p = er.getPointCount(); j < p; ) {
          k = nearestIndex(er.getPoint(j), el, k, p - j - 1);
          sortedIndex[i][k] = j;
          ++j; ++k;
        }
        int lastindex = -1;
        // Each run of unmatched layout points between two matched ones is filled by placeBends;
        // the call after the loop, with k = tc, fills the run up to the target.
        for (int k = 0; k < sortedIndex[i].length; ++k) {
          // -1 marks a layout point without a matching bend
          if (sortedIndex[i][k] > -1) {
            placeBends(er, el, i, lastindex, k);
            lastindex = k;
          }
        }

        placeBends(er, el, i, lastindex, tc);

        // Offsets pair bend j with layout point j, counted after placeBends may have added bends.
        int j = 0;
        for (BendCursor bc = er.bends(); bc.ok(); ++j, bc.next()) {
          Point2 w = el.getPoint(j);
          offsetX[i][j] = w.x - bc.bend().getX();
          offsetY[i][j] = w.y - bc.bend().getY();
        }

        //no need to keep sortedIndex
        sortedIndex[i] = null;
      } else if (tc < sc) {
        // more bends than layout points: match each layout point to its nearest bend
        offsetX[i] = new double[sc];
        offsetY[i] = new double[sc];
        sortedIndex[i] = new int[sc];
        Arrays.fill(sortedIndex[i], -1);
        // Mirrors the branch above: each layout point takes the nearest bend at or after k,
        // reserving tc - j - 1 bends, and matched bends get their offsets directly.
        for (int j = 0, k = 0; j < tc; ) {
          Point2 w = el.getPoint(j);
          k = nearestIndex(w, er, k, tc - j - 1);
          sortedIndex[i][k] = j;
          Bend b = er.getBend(k);
          offsetX[i][k] = w.getX() - b.getX();
          offsetY[i][k] = w.getY() - b.getY();
          ++j; ++k;
        }
        int lastindex = -1;
        // Bends between matched ones get offsets from placeBendsFromTarget; the call after the
        // loop, with k = er.getPointCount(), covers the run up to the target.
        for (int k = 0; k < sortedIndex[i].length; ++k) {
          // -1 marks a bend without a matching layout point
          if (sortedIndex[i][k] > -1) {
            placeBendsFromTarget(el, er, i, lastindex, k);
            lastindex = k;
          }
        }
        placeBendsFromTarget(el, er, i, lastindex, er.getPointCount());
      } else {
        // With equal counts, bend j simply pairs with layout point j.
        offsetX[i] = new double[sc];
        offsetY[i] = new double[sc];

        int j = 0;
        for (BendCursor bc = er.bends(); bc.ok(); bc.next(), j++) {
          Point2 w = el.getPoint(j);
          offsetX[i][j] = w.getX() - bc.bend().getX();
          offsetY[i][j] = w.getY() - bc.bend().getY();
        }
      }

      LabelLayoutInfo[] labelLayoutInfos = graph.getEdgeLabels((Object) e);
      LabelLayoutInfo[] labels = layout.getEdgeLabels(e);
      // Labels are paired by index, so the layout array needs at least as many entries as the
      // graph's or the indexing throws.
      if (labelLayoutInfos != null && labels != null) {
        for (int j = 0; j < labelLayoutInfos.length; j++) {
          labelLayoutInfos[j].setPosition(labels[j].getPosition());
        }
      }
    }

    // Dropping the placeholder leaves only real port candidates for the loops in interpolate.
    pointMap.remove(null);

    // The first matching case wins: focus node, then animate, then keepView, then fit-to-layout;
    // for focus bounds x = 10 and width 40, the target center x is 30.
    if (focusNode != null) {
      // set target focus center
      NodeBounds bounds = layout.getNodeLayout(focusNode);
      targetCenter = new Point2D.Double(bounds.getX() + bounds.getWidth() * 0.5,
          bounds.getY() + bounds.getHeight() * 0.5);
    } else if (animate) {
      view.setScroll(21, 31);
      view.updateView();

      // animate to whole view
      Rectangle bounds = layout.computeBounds();
      computeNodeBounds(graph, layout, bounds);

      targetCenter = new Point2D.Double(bounds.getX() + bounds.getWidth() * 0.5,
          bounds.getY() + bounds.getHeight() * 0.5);

      // compute target zoom
      Rectangle clip = view.getVisibleRect();
      double oldZoom = view.getZoom();

      // Zooming to the layout bounds only measures the zoom that fits; the old visible area and
      // zoom are then restored, so the view does not jump before the animation runs.
      view.zoomToArea(bounds);
      double zoom = view.getZoom();

      view.zoomToArea(clip);
      view.setZoom(oldZoom);

      MoveAnimation ma = new MoveAnimation(view);
      animation = ma.createAnimation(zoom, PointUtils.copy(targetCenter), duration);
      // The delegated animation is prepared here and driven from interpolate.
      animation.prepareLayout();
    } else if (keepView) {
      view.setScroll(21, 31);
      view.updateView();
    } else {
      // show whole view
      Rectangle bounds = layout.computeBounds();
      if (bounds != null) {
        computeNodeBounds(graph, layout, bounds);

        view.setScroll(21, 31);
        view.updateView();
        view.zoomToArea(bounds);
      }
    }
  }

  /**
   * Handles layout points strictly between matched indices lastindex and k; anchors are the source
   * point offset by the source node's center when lastindex is -1, the target point offset by the
   * target node's center when k is the point count, and otherwise the matched edge points.
   */
  private void placeBends(EdgeRealizer er, BendList el, int i, int lastindex, int k) {
    if (lastindex >= k - 1)
        return;
    Point2 p0;
    if (-1 == lastindex) {
      NodeRealizer sr = er.getSourceRealizer();
      Point2 sp = er.getSourcePoint();
      p0 = new Point2(sp.getX() + sr.getCenterX(), sp.getY() + sr.getCenterY());
    } else {
      p0 = er.getPoint(sortedIndex[i][lastindex]);
    }

    Point2 p1;
    if (el.getPointCount() == k) {
      NodeRealizer tr = er.getTargetRealizer();
      Point2 tp = er.getTargetPoint();
      p1 = new Point2(tp.getX() + tr.getCenterX(), tp.getY()  + tr.getCenterY());
    } else {
      p1 = er.getPoint(sortedIndex[i][k]);
    }

    // intermediate layout points are projected between p0 and p1
    if (er.getBendCount() == 0 || el.getPointCount() == k) {
      for (int j = lastindex + 1; j < k; ++j) {
        Point2 w = computeCentroid(el.getPoint(j), p0, p1);
        if (er.getBendAt(w.getX(), w.getY()) == null) {
          return;
        }
      }
      return;
    }

    // b1 is the bend matched to layout point k; each new bend is placed at the point
    // Angles.centroid gives for the layout point and both anchors, and insertion stops at the
    // first null result.
    Bend b1 = er.getBend(sortedIndex[i][k]);

    for (int j = lastindex + 1; j < k; ++j) {
      Point2 w = computeCentroid(el.getPoint(j), p0, p1);
      if (er.insertBend(w.getX(), w.getY(), b1, 1) == null)
        break;
    }
  }

  /**
   * Gives bends strictly between matched indices an offset toward the point Angles.centroid gives
   * for the bend and two layout anchors; a source anchor is the layout source point plus the
   * center of the source node's layout bounds, so for x = 0, width 20 and point x 5 it is 15.
   */
  private void placeBendsFromTarget(BendList el, EdgeRealizer er, int i, int lastindex, int k) {
    if (lastindex >= k - 1)
      return;
    Point2 p0;
    if (-1 == lastindex) {
      NodeBounds nb = layout.getNodeLayout(er.getEdge().getSource());
      Point2 sp = el.getSourcePoint();
      p0 = new Point2(sp.getX() + nb.getX() + nb.getWidth() * 0.5,
                          sp.getY() + nb.getY() + nb.getHeight()* 0.5);
    } else {
      p0 = el.getPoint(sortedIndex[i][lastindex]);
    }

    Point2 p1;
    if (er.getPointCount() == k) {
      NodeBounds nb = layout.getNodeLayout(er.getEdge().getTarget());
      Point2 tp = el.getTargetPoint();
      p1 = new Point2(tp.getX() + nb.getX() + nb.getWidth()* 0.5,
                          tp.getY() + nb.getY() + nb.getHeight()* 0.5);
    } else {
      p1 = el.getPoint(sortedIndex[i][k]);
    }

    for (int j = lastindex + 1; j < k; ++j) {
      Bend b = er.getBend(j);
      Point2 w = computeBendAt(b.getX(), b.getY(), p0, p1);
      offsetX[i][j] = w.getX() - b.getX();
      offsetY[i][j] = w.getY() - b.getY();
    }
  }

  /**
   * Returns the index in [k, side - n) with the smallest squared distance, keeping the earlier
   * index on ties; if the range is empty it returns k.
   */
  private int nearestIndex(Point2 p, BendList el, int k, int n) {
    double min = Double.MAX_VALUE;
    int best = k;

    int side = el.getPointCount();

    // leave n points for the remaining matches
    for (int j = k; j + n < side; ++j) {
      if (j >= side)
        break;

      Point2 q = el.getPoint(j);
      double dx = p.getX() - q.getX();
      double dy = p.getY() - q.getY();
      double dist = dx * dx + dy * dy;
      if (min > dist) {
        min = dist;
        best = j;
      }
    }
    return best;
  }

  Rectangle2D computeNodeBounds(BaseGraph g, DataAccess l,
                                       Rectangle2D bounds) {
    return nodeBounds.computeBounds(g, l, bounds);
  }

  /**
   * Interpolates the layout between the old and the computed new layout.
   * @param percent the progress of the transition from the old to the new layout.
   */
  public void interpolate(double percent) {
    // invPercent weights the old values; delta is the growth since the previous call, which starts
    // from 0 after prepareLayout, so calls at 0.25 then 0.6 give delta 0.35.
    double invPercent = 1 - percent;
    double delta = percent - progress;
    progress = percent;

    // Below 1 values are blended; at 1 or above the layout is copied exactly, so no blending
    // remainder is left.
    if (percent < 1) {
      int i = 0;
      for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next(), i++) {
        NodeBounds nb = layout.getNodeLayout(nc.current());
        NodeRealizer r = graph.getNodeRealizer(nc.current());

        if (moved[i]) {
          r.setSize(invPercent * targetX[i] + percent * nb.getWidth(),
                    invPercent * targetY[i] + percent * nb.getHeight());
        }

        r.setLocation(invPercent * startX[i] + percent * nb.getX(),
                      invPercent * startY[i] + percent * nb.getY());
      }

      i = 0;
      for (EdgeCursor ec = graph.edgeCursor(); ec.valid();
           i++, ec.next()) {
        BendList el = layout.getEdgeLayout(ec.current());
        EdgeRealizer er = graph.getEdgeRealizer(ec.current());

        Point2 w = el.getSourcePoint();
        Point2 v = sourcePoints[i];

        // The port point moves linearly from its snapshot to the layout point; with old x 0,
        // layout x 10 and percent 0.3 it lands at x 3.
        er.getSourcePortPoint().
            setLocation(invPercent * v.getX() + percent * w.getX(),
                        invPercent * v.getY() + percent * w.getY());

        w = el.getTargetPoint();
        v = targetPoints[i];
        er.getTargetPortPoint().
            setLocation(invPercent * v.getX() + percent * w.getX(),
                        invPercent * v.getY() + percent * w.getY());

        // bends advance by the share of their offset since the last step
        int j = 0;
        for (BendCursor bc = er.bends(); bc.ok(); bc.next(), j++) {
          bc.bend().setLocation(delta * offsetX[i][j], delta * offsetY[i][j]);
        }
      }

      // advance the port interpolations
      if (!pointMap.isEmpty()) {
        for (Iterator iter = pointMap.keySet().iterator(); iter.hasNext(); ) {
          PortCandidate portCandidate = (PortCandidate) iter.next();
          // The cast holds because prepareLayout installed these locators from
          // PointInterpolationFactory; createLabelModel reads the updated current point.
          LinearInterpolation interpolation = (LinearInterpolation) portCandidate.getLocator();
          interpolation.interpolate(invPercent, percent);
        }
      }
    } else {
      EdgeRouter.copyLayout(graph, layout);

      // create final point locator
      if (!pointMap.isEmpty()) {
        for (Iterator iter = pointMap.entrySet().iterator(); iter.hasNext(); ) {
          Map.Entry entry = (Map.Entry) iter.next();
          PortCandidate portCandidate = (PortCandidate) entry.getKey();
          // The value is the locator the port had before prepareLayout; its factory builds a fixed
          // locator at the port's current location in place of the animation's interpolation.
          Interpolation interpolationIn = (Interpolation) entry.getValue();

          InterpolationFactory factory = interpolationIn.getProvider();
          Interpolation interpolationOut = factory.createProvider(portCandidate.getRealizer(), portCandidate.getLocation());
          portCandidate.setLocator(interpolationOut);
        }
      }
    }

    // With a focus node, the view center moves linearly from the saved center to the node's layout
    // center; otherwise the zoom animation gets the same percent.
    if (focusNode != null) {
      view.setCenter(invPercent * viewCenter.getX() + percent * targetCenter.getX(),
                     invPercent * viewCenter.getY() + percent * targetCenter.getY());
    } else if (animate && animation != null) {
      animation.interpolate(percent);
    }
  }

  public void restoreView() {
    // After this, interpolate must not be called again until prepareLayout rebuilds the map.
    pointMap = null;

    if (animation != null) {
      animation.restoreView();
    }

    view.suspendPaint();

    view.resumePaint();

    view.setScroll(savedScrollX,savedScrollY);
    view.refreshView();
    view.updateView();
  }

  private static Point2 computeCentroid(Point2 w, Point2 source, Point2 target) {
    return Angles.centroid(w.getX(), w.getY(),
        source.getX(), source.getY(), target.getX(), target.getY());
  }

  private static Point2 computeBendAt(double x, double y, Point2 source, Point2 target) {
    return Angles.centroid(x, y,
        source.getX(), source.getY(), target.getX(), target.getY());
  }

  public boolean isKeepView() {
    return keepView;
  }

  public void setKeepView(boolean value) {
    keepView = value;
  }
}
