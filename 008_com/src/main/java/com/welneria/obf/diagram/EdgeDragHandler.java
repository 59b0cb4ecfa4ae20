/*
 * Handles the drag of an edge label: beginDrag records the press point, the label's geometry and
 * its anchor parameter, and starts the snap guide tool when the tracker enables guides. finishDrag
 * reads those fields through a DragState built from the release event, so beginDrag must run
 * first. It searches for an AnchorHint, near the edge's layout point for a fixed edge with one
 * bend and otherwise along the routed edge, snaps toward the nearest candidate, and stores the
 * resulting parameter as the label's data. onDragCancel and dispose null the shared fields.
 */
package com.welneria.obf.diagram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.welneria.obf.diagram.base.CandidateList;
import com.welneria.obf.diagram.base.Edge;
import com.welneria.obf.diagram.base.ObjectCursor;
import com.welneria.obf.diagram.geom.Label;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.diagram.geom.Segment;
import com.welneria.obf.diagram.geom.Vector2;
import com.welneria.labeling.placement.Candidate;
import com.welneria.obf.diagram.labeling.PlacementContext;
import com.welneria.obf.diagram.view.DragTracker.DragEvent;
import com.welneria.obf.diagram.SmartEdgeLabelModel.SmartEdgeLabelModelParameter;

class EdgeDragHandler implements DragTracker.DragListener {
  
  //========================================================================
  // private instance fields
  //========================================================================
  private SmartEdgeLabelModel host;
  /**
   * Set only when the tracker has guides enabled; DragState reads it for the zoom, the snap
   * distance and the nearest-point search.
   */
  private SnapGuideTool pathEditor;
  /**
   * Label geometry at press time; DragState copies it, so the drag never moves this object.
   */
  private Label position;
  /**
   * The label's data if it is a SmartEdgeLabelModelParameter, otherwise the host's default
   * parameter.
   */
  private SmartEdgeLabelModelParameter originalAnchor;
  /**
   * Starts equal to originalAnchor and is replaced at the end of each finishDrag.
   */
  private SmartEdgeLabelModelParameter currentAnchor;
  /**
   * Label center at press time; the drag offset from pressX/pressY is added to it.
   */
  private Point2 origin;
  private double pressX;
  private double pressY;
  
  //========================================================================
  // constructors and disposers
  //========================================================================
  EdgeDragHandler(final SmartEdgeLabelModel owner) {
    host = owner;
  }
  
  public void beginDrag(final DragEvent event) {
    pressX = event.getX();
    pressY = event.getY();
    
    final EdgeLabel item = (EdgeLabel) event.getItem();
    position = item.getLabel();
    origin = position.getCenter();
    
    Object o = item.getData();
    originalAnchor = (SmartEdgeLabelModelParameter)
        ((o instanceof SmartEdgeLabelModelParameter) ? o : host.getDefaultParameter());
    currentAnchor = originalAnchor;

    // The guide tool is attached to the tracker's start anchor and started at the press point with
    // the dragged label.
    final DragTracker t = event.getTracker();
    if (t.isGuideEnabled()) {
      pathEditor = t.getGuideTool();
      pathEditor.attachTo(t.startAnchor);
      pathEditor.start(new Point2(pressX, pressY), (EdgeLabel) event.getItem());
    }
  }

  public void finishDrag(DragEvent event) {
    final boolean VERIFY = NodeRealizer.VERIFY;
    // DragState moves a copy of the label by the offset between the press point and this event.
    final DragState state = new DragState(this, event);
    
    // An invalid drop keeps no hint: the guide stops and the anchor is re-resolved at the dragged
    // position in mode 2.
    if (!event.isValid()) {    
      pathEditor.stop();
      state.reanchor();
    } else {
      // An edge that is fixed with exactly one bend only snaps near its layout point; any other
      // edge is searched along its route.
      final AnchorHint ah = isFixedToNode(((EdgeLabel) event.getItem()).getEdge())
          ? findNearAnchor(state)
          : findRoutedAnchor(state);
      
      final CandidateList candidates = new CandidateList();
      // With no hint the candidate list stays empty and the anchor is re-resolved from the dragged
      // position.
      if (ah == null) {
        state.reanchor();
        if (VERIFY) {
          candidates.add(ah);
          state.currentAnchor = ah.getAnchor();
        }
      }
      else {
        candidates.add(ah);
        state.currentAnchor = ah.getAnchor();
      }
      
      // The guide tool picks, among the candidates, the point nearest to the dragged label center.
      final Point2 guess = state.nearestPoint(candidates);
      Label newL = state.currentPosition();
      
      final double scale = state.viewScale();
      // Below zoom 1 the threshold stays 0.1; above it shrinks with the zoom, e.g. zoom 2 gives
      // 0.05.
      final double snapThreshold = (scale < 1.0 ? 0.1 : 0.1 / scale);

      // When the placement for the chosen anchor lies farther than the threshold from the guessed
      // point, the label is centered on the guess and the model reroutes it to get a matching
      // parameter.
      if (Point2.distance(newL.getCenter(), guess) > snapThreshold) {

        final AbstractEdge edge = state.edge.getOwner();
        state.position.setCenter(guess);
        state.currentAnchor = (SmartEdgeLabelModelParameter)
            state.view.reroute(state.position, edge, edge.getSourceRealizer(), edge.getTargetRealizer());
        
        if (VERIFY) {
          pathEditor.stop();
          state.reanchor();
        }
      }
    }
    
    // Keeping the result in the field and in the label's data makes the next drag start from it.
    currentAnchor = state.currentAnchor;
    state.edge.setData(state.currentAnchor);
  }
  
  public void onDragCancel(DragEvent event) {
    clear();
  }

  public void dispose() {
    clear();
  }
  
  //========================================================================
  // private methods
  //========================================================================
  private void clear() {
    host = null;
    pathEditor = null;
    position = null;
    originalAnchor = null;
    currentAnchor = null;
  }
  
  /**
   * True only when the edge is fixed and its realizer has exactly one bend.
   */
  private boolean isFixedToNode(final Edge e) {
    final AbstractEdge er = ((GraphView) e.getGraph()).getEdgeRealizer(e);
    return e.isFixed() && er.bendCount() == 1;
  }

  /**
   * Negative indexes count back from the end: with seg 4, index -1 maps to 3, so -1 and 3 name the
   * same slot when the sides also match.
   */
  private static boolean sameSlot(Object l, Object r, int seg) {
    SmartEdgeLabelModelParameter lp = (SmartEdgeLabelModelParameter) l;
    final int lIndex = lp.getIndex();
    final int li = lIndex < 0 ? lIndex + seg : lIndex;

    SmartEdgeLabelModelParameter rp = (SmartEdgeLabelModelParameter) r;
    final int rIndex = rp.getIndex();
    final int ri = rIndex < 0 ? rIndex + seg : rIndex;

    return li == ri && lp.getSide() == rp.getSide(); 
  }

  /**
   * Resolves the anchor in mode 0 from the original one and offers a hint only if the label center
   * lies within the scaled snap distance of the edge's layout point; the guide is then just a
   * cross at that point.
   */
  private AnchorHint findNearAnchor(DragState sv) {
    final double scale = sv.relativeScale();
    final SmartEdgeLabelModel view = sv.view;
    final Label currentL = sv.position;
    final AbstractEdge ae = sv.edge.getOwner();

    final SmartEdgeLabelModelParameter anchor =
        view.resolveAnchor(currentL, ae, originalAnchor, (byte) 0);

    final Point2 target = ae.getLayout().getPoint();
    if (Point2.distance(currentL.getCenter(), target) < scale) {
      final ArrowGuide gui = new ArrowGuide();
      gui.addPoint(target);
      gui.setStyle(sv.geometry);
      return new AnchorHint(anchor, target, gui);
    }
    return null;
  }
  
  /**
   * Resolves an anchor for the dragged label, computes where that anchor would place it, and when
   * the label is within the scaled snap distance of that place, looks for a nearby candidate in
   * the same slot and on the same side.
   */
  private AnchorHint findRoutedAnchor(DragState sv) {
    final boolean VERIFY = NodeRealizer.VERIFY;
    final double scale = sv.relativeScale();
    final SmartEdgeLabelModel view = sv.view;
    final SmartEdgeLabelModelParameter anchor = sv.anchor;
    final Label currentL = sv.position;
    final EdgeLabel orig = sv.edge;
    
    /*
     *  Resolve an anchor for the current position on the owning edge
     *  and compute the label position from this anchor.
     */
    final AbstractEdge ae = orig.getOwner();
    final NodeRealizer src = ae.getSourceRealizer();
    final NodeRealizer tgt = ae.getTargetRealizer();

    final SmartEdgeLabelModelParameter a =
        view.resolveAnchor(currentL, ae, anchor, (byte) 0);

    // Placement works on a copy so the dragged label keeps its position.
    final Label layout = view.placeLabel(currentL.copy(), ae, src, tgt, a);
    final Point2 computedL = layout.getCenter();

    /*
     *  Show the anchor's segment as a guide.
     */
    final Segment seg = a.getSegment();
    // Without a segment the guide stays null, every candidate is skipped and the hint falls back
    // to the computed position.
    ArrowGuide gui = null;
    if (seg != null) {
      final Point2 sa = seg.getStart();
      final Point2 ea = seg.getEnd();
      gui = new ArrowGuide(sa.getX(), sa.getY(), ea.getX(), ea.getY());
      gui.setStyle(sv.geometry);
    }

    if (Point2.distance(currentL.getCenter(), computedL) < scale) {
      final PlacementContext ec = new PlacementContext();
      ec.setParameter(a);
      ec.setPlacer(view);
      ec.setLabel(currentL);
      ec.setMode(orig.getMode());

      final CandidateList candidates = view.findCandidates(ec, ae, src, tgt);
      Candidate found = null;

      /*
       *  Among the candidates in the same slot and on the same side as the
       *  anchor, pick the one nearest to the computed position within half
       *  the search radius.
       */
      double mindist = scale * 0.5;

      if (candidates != null && !candidates.isEmpty()) {
        // Passed to sameSlot to map negative parameter indexes onto the slot range.
        final int edgeSegmentCount = ae.getSlotCount() + 1;
        for (ObjectCursor cursor = candidates.iterator(); cursor.hasNext();) {
          final Candidate os = (Candidate) cursor.current();
          final Point2 candidateL = os.getHit().getPoint();
          if (VERIFY) {
            break;
          }

          if (gui != null) {
            if (sameSlot(a, os.getTarget(), edgeSegmentCount)) {
              gui.addPoint(candidateL);
              final double dist = Point2.distance(candidateL, computedL);
              if (dist < mindist) {
                found = os; mindist = dist;
              }
            }
          }
          cursor.advance();
          if (VERIFY) {
            break;
          }
        }
      }

      /*
       *  Create a hint for the nearest matching candidate, or for the
       *  computed position if there is none.
       */
      if (found != null) {
        return new AnchorHint(
            (SmartEdgeLabelModelParameter) found.getTarget(), found.getHit().getPoint(), gui);
      } else {
        return new AnchorHint(a, computedL, gui);
      }
    }
    return null;
  }

  //========================================================================
  // private nested classes
  //========================================================================
  
  private static final class DragState {
    /**
     * Snapshot of the handler's fields for one finishDrag; only position and currentAnchor change
     * afterwards.
     */
    final EdgeLabel edge;
    final SmartEdgeLabelModel view;
    final SmartEdgeLabelModelParameter anchor;
    final SnapGuideTool geometry;
    Label position;
    SmartEdgeLabelModelParameter currentAnchor;

    /**
     * Press at (10, 10), release at (25, 5) and origin (100, 50) put the copied label's center at
     * (115, 45).
     */
    DragState(final EdgeDragHandler handler, final DragEvent event) {
      final double dx = event.getX() - handler.pressX;
      final double dy = event.getY() - handler.pressY;
      final Point2 center = handler.origin;
      edge = (EdgeLabel) event.getItem();
      view = handler.host;
      currentAnchor = handler.currentAnchor;
      anchor = handler.originalAnchor;
      geometry = handler.pathEditor;
      position = new Label(handler.position);
      if (view.isAutoRotate()) {
        // undo the rotation of the anchor
        position.setAngle(6.283185307179586 - anchor.getRotation());
      }
      position.centerAt(center.getX() + dx, center.getY() + dy);
    }

    /**
     * Converts the guide tool's snap distance from screen to model units: 10 at zoom 2 gives 5.
     */
    double relativeScale() {
      return geometry.getSnapDistance() / viewScale();
    }

    double viewScale() {
      return geometry.getCanvas().getZoom();
    }

    Point2 nearestPoint(final CandidateList candidates) {
      return geometry.findNearest(candidates, position.getCenter());
    }

    /**
     * Places a copy of the dragged label with currentAnchor, leaving position untouched.
     */
    Label currentPosition() {
      final AbstractEdge owner = edge.getOwner();
      return view.placeLabel(position.copy(), owner, owner.getSourceRealizer(), owner.getTargetRealizer(), currentAnchor);
    }

    /**
     * Resolves the anchor for the dragged position in mode 2, starting from currentAnchor.
     */
    void reanchor() {
      currentAnchor = view.resolveAnchor(position, edge.getOwner(), currentAnchor, (byte) 2);
    }
  }
  
  /**
   * Draws the anchor segment extended at both ends plus a small cross at each added point, in the
   * style's color or light gray when no style is set.
   */
  private static class ArrowGuide implements Drawable {
    private static final double EXTENSION = 10.0;
    private static final double TICK_SIZE = 6.0;
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;
    private SnapGuideTool style;
    private boolean hasSegment;
    private final List points;

    ArrowGuide(final double x1, final double y1, final double x2, final double y2) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
      points = new ArrayList<>(3);
      hasSegment = true;
    }

    /**
     * Without a segment the crosses use the fixed direction (0, -1).
     */
    ArrowGuide() {
      x1 = 0.0;
      y1 = 0.0;
      x2 = 0.0;
      y2 = 0.0;
      points = new ArrayList<>(1);
      hasSegment = false;
    }

    /**
     * Color and stroke are restored after drawing so the caller's graphics state is unchanged.
     */
    public void paint(final Graphics2D g) {
      final Color color = g.getColor();
      final Stroke stroke = g.getStroke();
      g.setColor(getColor());
      g.setStroke(new BasicStroke());
      forEachLine(new LineVisitor() {
        public void visit(Line2D line) {
          g.draw(line);
        }
      });
      g.setColor(color);
      g.setStroke(stroke);
    }

    public Rectangle getBounds() {
      // Negative width and height mark the rectangle as still empty; the first visited line sets
      // its frame from that line's endpoints.
      final Rectangle2D r = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
      forEachLine(new LineVisitor() {
        public void visit(Line2D line) {
          if (r.getWidth() < 0.0 || r.getHeight() < 0.0) {
            r.setFrameFromDiagonal(line.getX1(), line.getY1(), line.getX2(), line.getY2());
            if (!NodeRealizer.VERIFY) {
              return;
            }
          }
          r.add(line.getX1(), line.getY1());
          r.add(line.getX2(), line.getY2());
        }
      });
      // A non-empty result is padded by 2 on every side.
      if (r.getWidth() >= 0.0 && r.getHeight() >= 0.0) {
        r.setFrame(r.getX() - 2.0, r.getY() - 2.0, r.getWidth() + 4.0, r.getHeight() + 4.0);
      }
      return r.getBounds();
    }

    void addPoint(final Point2 p) {
      points.add(p);
    }

    void setStyle(final SnapGuideTool style) {
      this.style = style;
    }

    Color getColor() {
      if (style == null) {
        return Color.LIGHT_GRAY;
      }
      return style.getColor();
    }

    /**
     * Passes the extended segment line, if any, and a cross for each point
     * to the given visitor.
     */
    void forEachLine(final LineVisitor visitor) {
      final boolean VERIFY = NodeRealizer.VERIFY;
      final Line2D.Double line = new Line2D.Double();
      Vector2 dir;
      // The segment line is extended by 10 past both ends along its unit direction: (0, 0) to (30,
      // 0) is drawn from (-10, 0) to (40, 0).
      if (hasSegment) {
        dir = new Vector2(x2 - x1, y2 - y1);
        dir.normalize();
        final double ex = 10.0 * dir.getX();
        final double ey = 10.0 * dir.getY();
        line.setLine(x1 - ex, y1 - ey, x2 + ex, y2 + ey);
        visitor.visit(line);
        if (VERIFY) {
          dir = new Vector2(0.0, -1.0);
        }
      } else {
        dir = new Vector2(0.0, -1.0);
      }
      final double dx = dir.getX();
      final double dy = dir.getY();
      if (!points.isEmpty()) {
        final Iterator iterator = points.iterator();
        do {
          if (!iterator.hasNext()) {
            return;
          }
          final Point2 p = (Point2) iterator.next();
          // Each point gets the two diagonals of a 6-by-6 square turned to the direction: with (0,
          // -1) and point (p, q) the lines run from (p-3, q+3) to (p+3, q-3) and from (p-3, q-3)
          // to (p+3, q+3).
          final double ax = p.getX() - 3.0 * (dx - dy);
          final double ay = p.getY() - 3.0 * (dx + dy);
          final double bx = ax + dx * 6.0;
          final double by = ay + dy * 6.0;
          final double cx = ax + dx * 6.0 - dy * 6.0;
          final double cy = ay + dy * 6.0 + dx * 6.0;
          final double ddx = ax - dy * 6.0;
          final double ddy = ay + dx * 6.0;
          line.setLine(ax, ay, cx, cy);
          visitor.visit(line);
          line.setLine(bx, by, ddx, ddy);
          visitor.visit(line);
        } while (!VERIFY);
      }
    }

    interface LineVisitor {
      void visit(Line2D line);
    }
  }
  
  /**
   * Snaps every point to one fixed location and carries the parameter that belongs to that
   * location; the base anchor gets 1.0 and the guide to draw.
   */
  private static class AnchorHint extends Anchor {
    private final SmartEdgeLabelModelParameter anchor;
    private final Point2 location;

    AnchorHint(final SmartEdgeLabelModelParameter anchor, final Point2 location, final ArrowGuide guide) {
      super(1.0, guide);
      this.anchor = anchor;
      this.location = location;
    }

    /**
     * The input point and mode are ignored; the result is always the stored location.
     */
    public byte snap(final Point2 point, final Point2D.Double result, final byte mode) {
      result.x = location.getX();
      result.y = location.getY();
      return 3;
    }

    /**
     * Matches only a candidate with exactly the stored coordinates.
     */
    public boolean isSnapped(final Point2 point, final Point2 candidate, final byte mode) {
      return candidate.x == location.getX() && candidate.y == location.getY();
    }

    SmartEdgeLabelModelParameter getAnchor() {
      return anchor;
    }
  }
}
