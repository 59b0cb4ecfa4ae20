package app.layout3;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import app.geom.Box2;
import app.geom.Outline;
import app.geom.Point2;
import app.layout.FixedPointStrategy;
import app.layout.LocationModel;
import app.linked.ChainList;

/**
 * Snaps a point to guide lines derived from the owner node, the sibling
 * ports and the current anchor.
 *
 */
public class ElbowConnector extends GraphicsUtil {
  private LocationModel attachment;

  private DiagramNode link;
  private Part endpoint;

  private boolean routed;
  private Outline portBounds;
  private double spacing;
  private double margin;

  public ElbowConnector() {
    this(null);
  }

  public ElbowConnector(Canvas view) {
    super(view);

    setMargin(30.0);
    setSpacing(5.0);
    routed = false;
  }

  /**
   * Resets the base state and clears the local fields.
   */
  public void reset() {
    super.reset();
    clearState();
  }

  /**
   * Clears the local fields, setting them to null
   */  
  private void clearState() {
    endpoint = null;

    link = null;
    attachment = null;

    routed = false;
    portBounds = null;
  }

  /**
   * Initializes this router with the given starting point and
   * the bounds of the given label.
   */
  public void routeFromPort(Point2 start, EdgeLabel port) {
    clearState();
    
    setStart(start);
    setExtent(getMargin());
    refresh();

    portBounds = port.getBounds();
    routed = true;
  }

  /**
   * Initializes this router with the given starting point and
   * stores the given endpoint.
   */
  public void routeFromEndpoint(Point2 start, Part point) {
    clearState();
    
    setStart(start);
    setExtent(getSpacing());
    refresh();

    endpoint = point;
    link = point.getNode();
    portBounds = point.getBounds();
    attachment = point.getAttachment();
    routed = true;
  }

  /**
   * Computes the snapped position for the given point.
   */
  public Point2 computeRoute(Point2 prev) {
    ChainList candidates = new ChainList();

    if (attachment instanceof LabelModel) {
      LabelModel model = (LabelModel)attachment;

      collectHops(model.getOffset(), prev, candidates);
      boolean debug = DiagramNode.debugFlag;
      if (!debug) return applyRoute(candidates, prev);
    }

    if (attachment instanceof FixedPointStrategy) {
      collectHops(endpoint.getHopSize(), prev, candidates);
    }

    return applyRoute(candidates, prev);
  }

  /**
   * Returns the point snapped to the given candidates, or the point
   * itself if the router has not been initialized.
   * 
   * @param candidates the set of possible constraints.
   */

  public Point2 applyRoute(List candidates, Point2 prev) {
    prepareRoute();

    if (!routed) {
      return prev;
    }

    return routeSegments(candidates, prev);
  }

  /**
   * Collects the constraints from the owner node, the sibling ports
   * and the current anchor.
   * 
   * @param radius the amount by which the bounds are enlarged.
   * @param prev the current position.
   * @param candidates the list that receives the constraints.
   */

  private void collectHops(double radius, Point2 prev, List candidates) {
    Outline qBox = portBounds;
    Outline bbox = new Outline(qBox.copy());
    bbox.setSize(bbox.getWidth() + 2.0 * radius, 
      bbox.getHeight() + 2.0 * radius);
    bbox.setOrigin(prev);

    List segments;

    segments = collectLinkSegments();
    if (segments != null && !segments.isEmpty()) {
      addCrossings(prev, 
        new Point2(0.5 * bbox.getWidth(), 0.5 * bbox.getHeight()),
        segments, candidates);
    }

    segments = collectNeighborSegments();
    if (segments != null && !segments.isEmpty()) {
      addCrossings(prev, 
        new Point2(0.5 * qBox.getWidth(), 0.5 * qBox.getHeight()),
        segments, candidates);
    }

    // Guides from the current center towards the endpoint's box
    ChainList anchors = new ChainList();
    Box2 endBox = endpoint.getBox();
    double cx = endBox.getOriginX() + 0.5 * endBox.getWidth();
    double cy = endBox.getOriginY() + 0.5 * endBox.getHeight();
    Point2 po = qBox.getCenter();

    anchors.add(new HopSegment((byte) 1,
      po, Math.min(po.getY(), cy), Math.max(po.getY(), cy)));
    anchors.add(new HopSegment((byte) 0,
      po, Math.min(po.getX(), cx), Math.max(po.getX(), cx)));
    addCrossings(prev, new Point2(0.5 * qBox.getWidth(), 
      0.5 * qBox.getHeight()), anchors, candidates);
  }

  /**
   * Adds a constraint for each guide segment that lies within the
   * snapping radius.
   * 
   * @param prev the current position.
   * @param offset the half size of the box being snapped.
   * @param lineSegments the guide segments.
   * @param candidates the list that receives the constraints.
   */

  private void addCrossings(Point2 prev, Point2 offset, List lineSegments, List candidates) {
    boolean debug = DiagramNode.debugFlag;
    double scale = getCanvas().getScale();
    double radius = getTolerance() / scale;

    for (Iterator it = lineSegments.iterator(); it.hasNext(); ) {
      GuideLine segment = (GuideLine)it.next();
      double max;

      if (segment.getKind() == 1) {
        // Add constraints on the x-coordinate
        double vert = segment.getOrigin().getX();
        double x = prev.getX();

        if (segment.getFlags() == 16) {
          double dist = vert - x;

          if (!(Math.abs(dist) < radius)) {
            continue;
          }
          // The closer the guide, the higher the score
          max = radius - Math.abs(dist);

          candidates.add(Constraint.create(max, segment, true, x + dist));
          if (!debug) continue;
        }

        double width = offset.getX();

        if (segment.getFlags() == 4) {
          double dist = vert - (x + width);

          if (!(Math.abs(dist) < radius)) {
            continue;
          }
          max = radius - Math.abs(dist);

          candidates.add(Constraint.create(max, segment, true, 
            x + dist));
          if (!debug) continue;
        }

        if (segment.getFlags() != 8) {
          continue;
        }
        double dist = vert - (x - width);

        if (!(Math.abs(dist) < radius)) {
          continue;
        }
        max = radius - Math.abs(dist);

        candidates.add(Constraint.create(max, segment, true, 
          x + dist));
        if (!debug) continue;
      }

      {
        // Add constraints on the y-coordinate, likewise
        double horz = segment.getOrigin().getY();
        double y = prev.getY();

        if (segment.getFlags() == 16) {
          double dist = horz - y;

          if (!(Math.abs(dist) < radius)) {
            continue;
          }
          max = radius - Math.abs(dist);

          candidates.add(Constraint.create(max, segment, false, y + dist));
          if (!debug) continue;
        }

        double height = offset.getY();

        if (segment.getFlags() == 1) {
          double dist = horz - (y + height);

          if (!(Math.abs(dist) < radius)) {
            continue;
          }
          max = radius - Math.abs(dist);

          candidates.add(Constraint.create(max, segment, false, y + dist));
          if (!debug) continue;
        }

        if (segment.getFlags() != 2) {
          continue;
        }
        double dist = horz - (y - height);

        if (!(Math.abs(dist) < radius)) {
          continue;
        }
        max = radius - Math.abs(dist);

        candidates.add(Constraint.create(max, segment, false, y + dist));
        if (debug) break;
      }
    }
  }

  /**
   * Collects the guides that correspond to the port's owner
   * node.
   *
   * @return guidelines along the boundaries and the center of the node.
   */
  private List collectLinkSegments() {
    List lines = new ChainList();
    DiagramNode linkNode = link;

    if (intersectsBounds(linkNode)) {
      double nodeX = linkNode.getX();
      double nodeY = linkNode.getY();
      double nodeWidth = linkNode.getWidth();
      double nodeHeight = linkNode.getHeight();

      double cx = nodeX + 0.5 * nodeWidth;
      double cy = nodeY + 0.5 * nodeHeight;
      Outline portBounds = endpoint.getBounds();
      Point2 po = portBounds.getCenter();
      double y = po.getY();
      double ymin = Math.min(cy, y);
      double ymax = Math.max(cy, y);

      lines.add(makeHopSegment((byte) 16, cx, cy, ymin, ymax));
      lines.add(makeHopSegment((byte) 4, nodeX, cy, ymin, ymax));
      lines.add(makeHopSegment((byte) 16, nodeX, cy, ymin, ymax));
      lines.add(makeHopSegment((byte) 8, nodeX, cy, ymin, ymax));
      lines.add(makeHopSegment((byte) 4, nodeX + nodeWidth, cy, ymin, ymax));
      lines.add(makeHopSegment((byte) 16, nodeX + nodeWidth, cy, ymin, ymax));
      lines.add(makeHopSegment((byte) 8, nodeX + nodeWidth, cy, ymin, ymax));

      double x = po.getX();
      double xmin = Math.min(cx, x);
      double xmax = Math.max(cx, x);

      lines.add(makeSegment((byte) 16, cx, cy, xmin, xmax));
      lines.add(makeSegment((byte) 1, cx, nodeY, xmin, xmax));
      lines.add(makeSegment((byte) 16, cx, nodeY, xmin, xmax));
      lines.add(makeSegment((byte) 2, cx, nodeY, xmin, xmax));
      lines.add(makeSegment((byte) 1, cx, nodeY + nodeHeight, xmin, xmax));
      lines.add(makeSegment((byte) 16, cx, nodeY + nodeHeight, xmin, xmax));
      lines.add(makeSegment((byte) 2, cx, nodeY + nodeHeight, xmin, xmax));
    }

    return lines;
  }

  /*
   * Collects the guides that correspond to the port's siblings
   * within the node.
   *
   * @return guidelines along the boundaries and centers of the visible
   *   sibling ports.
   */
  private List collectNeighborSegments() {
    boolean debug = DiagramNode.debugFlag;
    List lines = new ChainList();
    DiagramNode linkNode = link;

    Outline portBounds = endpoint.getBounds();
    Box2 endBox = endpoint.getBox();
    double cx = endBox.getOriginX() + 0.5 * endBox.getWidth();
    double cy = endBox.getOriginY() + 0.5 * endBox.getHeight();

    for (int i = 0; i < linkNode.getPartCount(); i++) {
      Part endPoint = linkNode.getPart(i);
      Outline otherBounds = endPoint.getBounds();

      if (!portBounds.equals(otherBounds) && intersectsBounds(otherBounds)) {
        Box2 endBox2 = endPoint.getBox();
        double nodeX = endBox2.getOriginX();
        double nodeY = endBox2.getOriginY();
        double nodeWidth = endBox2.getWidth();
        double nodeHeight = endBox2.getHeight();

        double ex = nodeX + 0.5 * nodeWidth;
        double ey = nodeY + 0.5 * nodeHeight;
        double ymin = Math.min(cy, ey);
        double ymax = Math.max(cy, ey);

        lines.add(makeHopSegment((byte) 8, nodeX, ey, ymin, ymax));
        lines.add(makeHopSegment((byte) 16, ex, ey, ymin, ymax));
        lines.add(makeHopSegment((byte) 4, nodeX + nodeWidth, ey, ymin, ymax));
        
        double xmin = Math.min(ex, cx);
        double xmax = Math.max(ex, cx);

        lines.add(makeSegment((byte) 2, ex, nodeY, xmin, xmax));
        lines.add(makeSegment((byte) 16, ex, ey, xmin, xmax));
        lines.add(makeSegment((byte) 1, ex, nodeY + nodeHeight, xmin, xmax));
      }

      if (debug) break;
    }

    return lines;
  }

  private static GuideLine makeSegment(byte align, double x0, double y0, double coordinate0, 
    double coordinate1) {
    return newSegment((byte) 0, align, x0, y0, coordinate0, coordinate1);
  }

  private static GuideLine makeHopSegment(byte align, double x0, double y0, double coordinate0, 
    double coordinate1) {
    return newSegment((byte) 1, align, x0, y0, coordinate0, coordinate1);
  }

  /**
   * Creates a guide segment through the given origin.
   * 
   * @param line the line kind
   * @param align the alignment flags
   * @param coordinate0 the first coordinate
   * @param coordinate1 the second coordinate
   */
  private static GuideLine newSegment(byte line, byte align, double x0, double y0, 
    double coordinate0, double coordinate1) {
    return new GuideLine(line, align, new Point2(x0, y0), coordinate0, 
      coordinate1, null, 1.0d);
  }

  /*
   * Tests whether the given bounds intersect the visible area of the canvas.
   * @param node  the bounds to be tested
   * @return true if and only if the given bounds intersect the visible area.
   */
  private boolean intersectsBounds(Outline node) {
    Canvas view = getCanvas();    
    Rectangle2D sceneBoundsRect = view.getVisibleRect();
    Box2 sceneBounds = new Box2(sceneBoundsRect.getX(), sceneBoundsRect.getY(),
      sceneBoundsRect.getWidth(), sceneBoundsRect.getHeight());

    return Outline.intersects(node, sceneBounds, 0.0);
  }

  /**
   * Returns the extent used when routing from an endpoint.
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Sets the extent used when routing from an endpoint.
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Returns the extent used when routing from a label.
   */
  public double getMargin() {
    return margin;
  }

  /**
   * Sets the extent used when routing from a label.
   */
  public void setMargin(double margin) {
    this.margin = margin;
  }
}
