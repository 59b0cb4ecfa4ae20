/*
 * Drags a target that is either a Part placed by a LabelModel or an EdgeLabel placed by a
 * LabelPlacementModel, and turns its final outline into a value for that strategy. beginDrag
 * restores any previous target, saves the new target's type and strategy, starts an EditSession
 * and gathers candidates. If the strategy is a ListenerProvider, its ToolListener gets the start,
 * update and end calls and the tool does no candidate work. Otherwise moveDrag shifts the outline
 * by each mouse step, may snap it through the ElbowConnector overlay, writes the value and feeds a
 * CandidateHighlight. stopDrag restores type and strategy, applies the final value and clears the
 * drag state.
 */
package app.layout3;

import app.geom.Outline;
import app.geom.Point2;
import app.layout.FixedPointStrategy;
import app.layout.LabelModel;
import app.layout.LabelPlacementModel;
import app.layout.Node2;
import app.layout.RadialLabelStrategy;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Node3;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class SnapDragTool extends AbstractTool2 {
  /**
   * Mode flags as bit values: MODE_NONE is zero and the other two use separate bits.
   */
  public static final byte MODE_SINGLE = 1;
  public static final byte MODE_MULTIPLE = 1 << 1;
  public static final byte MODE_NONE = 0;
  private static final Color outlineColor = new Color(0x33, 0x33, 0x33);
  /**
   * startX/startY hold the press point for the total move passed to onSegmentMoved; lastX/lastY
   * hold the point the next drag step is measured from.
   */
  double startX;
  double startY;
  double lastX;
  double lastY;
  /**
   * The dragged target, or null when no drag is running; CandidateHighlight reads it to pick its
   * drawing mode.
   */
  ToolContext currentTarget;
  /**
   * Candidates from the target's strategy. They are dropped when the saved type is 4 and are read
   * by CandidateHighlight and findNearestCandidate.
   */
  private ChainList candidates;
  private CandidateHighlight candidateHighlight;
  /**
   * Type the target had before the drag, restored when the drag ends or a new one begins; during a
   * drag without a listener the target itself is set to 4.
   */
  private byte targetType;
  private boolean dragEnabled = true;
  /**
   * These two hold the strategies saved from the target at drag start and restored onto it
   * afterwards; only the one matching the target's kind is used.
   */
  private LabelModel pointStrategy;
  private LabelPlacementModel lineStrategy;
  /**
   * Holds the graph elements being edited; it is replaced on each beginDrag and disposed when the
   * drag stops.
   */
  private EditSession session;
  /**
   * Listener found through the strategy; when non-null it receives the drag events instead of the
   * tool doing its own candidate handling.
   */
  private ToolListener listener;
  /**
   * Created lazily by getOverlay.
   */
  private ElbowConnector overlay;
  private boolean overlayShown = true;
  /**
   * Modifier bits that turn off overlay snapping when any of them is held; CTRL_MASK by default.
   */
  private int modifierMask;

  public SnapDragTool(Canvas2 canvas) {
    super(canvas);
    setModifierMask(InputEvent.CTRL_MASK);
  }

  public SnapDragTool() {
    setModifierMask(InputEvent.CTRL_MASK);
  }

  public void setModifierMask(int mask) {
    this.modifierMask = mask;
  }

  public int getModifierMask() {
    return modifierMask;
  }

  /**
   * True when any bit of the mask is present in the event's modifiers, so with the default mask
   * holding Ctrl is enough.
   */
  protected boolean matchesModifiers(MouseEvent e) {
    return (e.getModifiers() & getModifierMask()) != 0;
  }

  public ElbowConnector getOverlay() {
    if (overlay == null)
      overlay = createOverlay();
    return overlay;
  }

  /**
   * Resets the outgoing overlay first; passing null makes getOverlay build a new overlay on its
   * next call.
   */
  public void setOverlay(ElbowConnector overlay) {
    if (this.overlay != null)
      this.overlay.reset();
    this.overlay = overlay;
  }

  public boolean isOverlayShown() {
    return overlayShown;
  }

  public void setOverlayShown(boolean overlayShown) {
    this.overlayShown = overlayShown;
  }

  /**
   * Factory used by getOverlay when no overlay has been set.
   */
  protected ElbowConnector createOverlay() {
    return new ElbowConnector(canvas);
  }

  public boolean isDragEnabled() {
    return dragEnabled;
  }

  public void setDragEnabled(boolean b) {
    this.dragEnabled = b;
  }

  /**
   * Begins a drag at (x, y). The previous drag's session, highlight and listener are released
   * first. The new target is chosen by hit test, with a Part winning over an EdgeLabel; if nothing
   * is hit, the previous target is dragged again from this point.
   */
  public void beginDrag(double x, double y) {
    final boolean D = NodeRealizer.debugFlag;
    if (this.session != null)
      this.session.dispose();

    this.session = new EditSession();

    this.lastX = this.startX = x; // Point under cursor.
    this.lastY = this.startY = y;
    final Graph graph = getGraph();
    // The old target, its saved type and its strategies are captured before the fields are
    // cleared, because they are needed both to restore it and to resume dragging it.
    final ToolContext old = this.currentTarget;
    final byte oldType = this.targetType;
    final LabelModel oldPointStrategy = this.pointStrategy;
    final LabelPlacementModel oldLineStrategy = this.lineStrategy;
    this.currentTarget = null;
    this.candidates = null;
    if (this.candidateHighlight != null) {
      canvas.removeListener(this.candidateHighlight);
      this.candidateHighlight = null;
    }
    // The old listener is told the drag is finished before it is dropped.
    if (this.listener != null) {
      listener.onFinish();
      this.listener = null;
    }
    if (old != null) {
      getOverlay().reset();
      // Put old object back in consistent state.
      final Outline o = old.getOutline();
      // The outline was read before the type and strategy are restored, so transform turns the
      // position the target was dragged to into a value under the restored strategy.
      old.setType(oldType);
      if (old instanceof Part) {
        ((Part)old).setLabelModel(oldPointStrategy);
        if (D)
          if (old instanceof EdgeLabel)
            ((EdgeLabel)old).setPlacementModel(oldLineStrategy);
      } else {
        if (old instanceof EdgeLabel)
          ((EdgeLabel)old).setPlacementModel(oldLineStrategy);
      }
      old.setValue(old.transform(o));
    }
    // Look for hits
    final Hit hit = hitTest(x, y);
    hitCheck: {
      // New vertex drag.
      if (hit.getPart() != null) {
        setActive(true);
        final Part edited = hit.getPart();
        // Type and strategy are saved before beginVertexDrag, which uses pointStrategy to gather
        // candidates and may set the part's type to 4.
        this.targetType = edited.getType();
        this.pointStrategy = edited.getLabelModel();
        beginVertexDrag(graph, edited, x, y);
        this.currentTarget = edited;
        // A Part hit ends the search, so an EdgeLabel hit at the same spot is not used.
        if (!D)
          break hitCheck;
      }
      // New segment drag.
      if (hit.getLabel() != null) {
        setActive(true);
        EdgeLabel edited = hit.getLabel();
        this.targetType = edited.getType();
        this.lineStrategy = edited.getPlacementModel();
        beginSegmentDrag(graph, edited, x, y);
        this.currentTarget = edited;
      }
    }
    // Nothing new was hit: keep on dragging the previous target.
    if (old != null && this.currentTarget == null) {
      // The saved type and strategies go back into the fields so the resumed drag restores them
      // again when it stops.
      this.targetType = oldType;
      this.pointStrategy = oldPointStrategy;
      this.lineStrategy = oldLineStrategy;
      if (old instanceof Part) {
        beginVertexDrag(graph, (Part)old, x, y);
        if (D)
          if (old instanceof EdgeLabel)
            beginSegmentDrag(graph, (EdgeLabel)old, x, y);
      } else {
        if (old instanceof EdgeLabel)
          beginSegmentDrag(graph, (EdgeLabel)old, x, y);
      }
      this.currentTarget = old;
    }
    // Without a listener the tool sets up its own candidate highlight; with one, the listener is
    // notified with the press event instead.
    if (this.currentTarget != null) {
      if (listener == null) {
        updateCandidates();
        if (D)
          listener.onStart(createEvent(currentTarget, pressEvent, x, y));
      } else
        listener.onStart(createEvent(currentTarget, pressEvent, x, y));
      canvas.repaint();
      this.session.begin(this.canvas, this.currentTarget);
      canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }
  }

  /**
   * Gathers the part's candidates from the saved point strategy and selects its node and edges.
   * With no listener, the overlay routes from the press point when it is shown, and the part's
   * type is set to 4 until applyTargetValue or the next beginDrag restores it.
   */
  private void beginVertexDrag(final Graph graph, final Part part, double x, double y) {
    Node3 node = part.getNode();
    session.addNode(graph, node);
    this.candidates =
      pointStrategy.getCandidates(part, graph.getNodeRealizer(node));
    highlightShape(graph, node);
    session.removeNode(graph, node);
    this.listener = findListener(part);
    if (this.listener == null) {
      if (isOverlayShown()) {
        ElbowConnector elbow = getOverlay();
        elbow.setCanvas(this.canvas);
        elbow.routeFromEndpoint(new Point2(x, y), part);
      }
      part.setType((byte) 4);
    }
  }

  /**
   * Gathers candidates for the edge label from the saved line strategy, passing the edge realizer
   * and both end node realizers, then selects the edge and adds it to the session. The no-listener
   * branch mirrors beginVertexDrag but routes from the port.
   */
  private void beginSegmentDrag(final Graph graph, EdgeLabel target, double x, double y) {
    Edge e = target.getEdge();
    this.candidates =
      lineStrategy.getCandidates(
        target,
        graph.getEdgeRealizer(e),
        graph.getNodeRealizer(e.source()),
        graph.getNodeRealizer(e.target()));
    highlightFeature(graph, e);
    this.session.addEdge(graph, e);
    this.listener = findListener(target);
    if (this.listener == null) {
      if (isOverlayShown()) {
        ElbowConnector elbow = getOverlay();
        elbow.setCanvas(this.canvas);
        elbow.routeFromPort(new Point2(x, y), target);
      }
      target.setType((byte) 4);
    }

  }

  /**
   * Returns a listener only when the target's current strategy implements ListenerProvider; every
   * other target or strategy gives null.
   */
  protected ToolListener findListener(final ToolContext currentTarget2) {
    if (currentTarget2 instanceof EdgeLabel) {
      LabelPlacementModel strategy =
        ((EdgeLabel)currentTarget2).getPlacementModel();
      if (strategy instanceof ListenerProvider) {
        return ((ListenerProvider)strategy).getListener();
      }
    } else if (currentTarget2 instanceof Part) {
      LabelModel strategy = ((Part)currentTarget2).getLabelModel();
      if (strategy instanceof ListenerProvider) {
        return ((ListenerProvider)strategy).getListener();
      }
    }
    return null;
  }

  /**
   * Builds the highlight for a drag without a listener. A saved type of 4 drops the candidates, so
   * nothing is shown. Otherwise the code from pointCandidateType or lineCandidateType picks the
   * mode listed below, and any other code throws IllegalStateException; the built-in type methods
   * return only 0 or 1.
   */
  private void updateCandidates() {
    final boolean D = NodeRealizer.debugFlag;
    if (this.targetType == 4 || this.targetType == 4)
    {
      this.candidates = null;
    }
    if (this.candidates != null) {
      byte type;
      if (this.currentTarget instanceof Part) {
        type = pointCandidateType(this.pointStrategy);
        if (D)
          type = lineCandidateType(this.lineStrategy);
      } else
        type = lineCandidateType(this.lineStrategy);
      // 0: no highlight, 1: inactive highlight, 2: active highlight.
      unknown: {
        inactive: {
          switch (type) {
            case 0:
              this.candidateHighlight = null;
              if (D)
                break;
              return;
            case 1:
              break inactive;
            case 2:
              break;
            default:
              break unknown;
          }
          // The highlight is created after the candidates are set, because its constructor
          // computes its bounds from them.
          this.candidateHighlight = new CandidateHighlight(this, null);
          candidateHighlight.setActive(true);
          this.canvas.addListener(candidateHighlight);
          if (!D)
            return;
        }
        this.candidateHighlight = new CandidateHighlight(this, null);
        candidateHighlight.setActive(false);
        this.canvas.addListener(candidateHighlight);
        if (!D)
          return;
      }
      throw new IllegalStateException("Unknown Candidates Type");
    }
  }

  /**
   * Highlighting happens only while dragging is enabled.
   */
  protected void highlightShape(final Graph graph, final Node3 node) {
    if (isDragEnabled())
      setShapeHighlight(graph, node, true);
  }

  protected void highlightFeature(final Graph graph, final Edge edge) {
    if (isDragEnabled())
      setFeatureHighlight(graph, edge, true);
  }

  protected void setFeatureHighlight(Graph g, Edge e, boolean set) {
    g.setEdgeSelected(e, set);
  }

  /**
   * Setting selects the node together with its edges; clearing deselects both.
   */
  protected void setShapeHighlight(Graph g, Node3 n, boolean set) {
    final boolean D = NodeRealizer.debugFlag;
    if (set) {
      EdgeRouter.selectNodeAndEdges(g, n);
      if (D)
        EdgeRouter.deselectNodeAndEdges(g, n);
    } else
      EdgeRouter.deselectNodeAndEdges(g, n);
  }

  public void releaseDrag(double x, double y) {
    endDrag(x, y);
  }

  /**
   * Both release paths end without the commit flag, so a listener gets onEnd rather than onFinish.
   */
  public void endDrag(double x, double y) {
    stopDrag(x, y, false);
  }

  /**
   * Ends the drag. Without a listener the target's value is applied here; with one, a commit
   * (setValue true) sends onFinish and a release sends onEnd with the release event. The field
   * reset and session disposal after the block run even when no target was being dragged.
   */
  private void stopDrag(double x, double y, boolean setValue) {
    final boolean D = NodeRealizer.debugFlag;
    if (this.currentTarget != null) {
      notified: {
        if (this.listener == null) {
          applyTargetValue();
          if (!D)
            break notified;
        }
        if (setValue) {
          this.listener.onFinish();
          if (D)
            this.listener
              .onEnd(createEvent(this.currentTarget, this.releaseEvent, x, y));
        } else {
          this.listener
            .onEnd(createEvent(this.currentTarget, this.releaseEvent, x, y));

        }
        this.listener = null;
      }
      Graph graph = getGraph();
      this.session.update(graph);
      getOverlay().reset();
      this.canvas.invalidate();
      this.canvas.setCursorType(Cursor.DEFAULT_CURSOR);
      // Subclasses receive the total move from the press point, e.g. press (10, 10) and release
      // (25, 4) give (15, -6).
      onSegmentMoved(x - this.startX, y - this.startY, x, y);
      setActive(false);
      graph.updateLabels();
    }
    this.targetType = 0;
    this.currentTarget = null;
    this.lineStrategy = null;
    this.pointStrategy = null;
    this.candidates = null;
    if (this.session != null)
      this.session.dispose();
    this.session = null;
    resetTool();
  }

  /**
   * Writes the final value. The outline is read before the saved type and strategy are put back,
   * so the value reflects where the drag left the target. Codes 0 and 2 ask the strategy for a
   * value from the outline; code 1 takes the value of the nearest candidate and falls back to the
   * strategy's value when there is none.
   */
  private void applyTargetValue() {
    final boolean D = NodeRealizer.debugFlag;
    if (this.candidateHighlight != null) {
      this.canvas.removeListener(this.candidateHighlight);
      this.candidateHighlight = null;
    }
    final Outline outline = this.currentTarget.getOutline();
    this.currentTarget.setType(this.targetType);
    boolean isPart2 = this.currentTarget instanceof Part;
    if (isPart2) {
      asPoint().setLabelModel(this.pointStrategy);
      if (D)
        asLine().setPlacementModel(this.lineStrategy);
    } else
      asLine().setPlacementModel(this.lineStrategy);
    byte type;
    if (isPart2) {
      type = pointCandidateType(pointStrategy);
      if (D)
        type = lineCandidateType(lineStrategy);
    } else
      type = lineCandidateType(lineStrategy);
    Object candidate;
    unknown: {
      switch (type) {
        case 0:
        case 2:
          if (isPart2) {
            candidate =
              computePointValue(
                this.pointStrategy,
                outline,
                asPoint().getRealizer(),
                this.releaseEvent);
            if (!D) {
              this.currentTarget.setValue(candidate);
              return;
            }
          }
          candidate =
            computeLineValue(
              this.lineStrategy,
              outline,
              asLine().getRealizer(),
              this.releaseEvent);
          if (D)
            break;
          this.currentTarget.setValue(candidate);
          return;
        case 1:
          break;
        default:
          break unknown;
      }
      // Example: candidates at (0, 0) and (10, 0) with the outline at (7, 1) are about 7.07 and
      // 3.16 away, so the second candidate's value is used.
      final Node2 candidateCell = findCandidateAt(outline);
      if (candidateCell == null) {
        if (isPart2) {
          candidate =
            computePointValue(
              this.pointStrategy,
              outline,
              asPoint().getRealizer(),
              this.releaseEvent);
          if (!D) {
            this.currentTarget.setValue(candidate);
            return;
          }
        }
        candidate =
          computeLineValue(
            this.lineStrategy,
            outline,
            asLine().getRealizer(),
            this.releaseEvent);
        if (!D) {
          this.currentTarget.setValue(candidate);
          return;
        }
      }
      candidate = candidateCell.getValue();
      if (!D) {
        this.currentTarget.setValue(candidate);
        return;
      }
    }
    throw new IllegalStateException("Unknown Candidates Type");
  }

  /**
   * These casts fail with ClassCastException if the target is of the other kind, so callers test
   * the kind first.
   */
  private EdgeLabel asLine() {
    return (EdgeLabel)this.currentTarget;
  }

  private Part asPoint() {
    return ((Part)this.currentTarget);
  }

  /**
   * Snapping through the overlay applies when the overlay is shown and none of the modifier bits
   * is held.
   */
  private boolean isOverlayPassThrough(MouseEvent e) {
    return isOverlayShown() && !matchesModifiers(e);
  }

  public void dragTo(double x, double y) {
    moveDrag(x, y);
  }

  /**
   * Each step either runs the tool's own candidate and value update or, with a listener, only
   * forwards onUpdate; in both cases the session is updated and the canvas repainted.
   */
  public void moveDrag(double x, double y) {
    if (this.currentTarget != null) {
      if (this.listener == null) {
        updateCandidatesAt(x, y);
        if (NodeRealizer.debugFlag)
          this.listener
            .onUpdate(createEvent(this.currentTarget, this.dragEvent, x, y));
      } else
        this.listener
          .onUpdate(createEvent(this.currentTarget, this.dragEvent, x, y));
      this.session.update(canvas.getGraph());
      this.canvas.repaint();
    }
  }

  /**
   * Measures the step from the last point, e.g. last (100, 50) and now (104, 47) give (4, -3), and
   * moves the target's outline by that amount.
   */
  private void updateCandidatesAt(double x, double y) {
    final boolean D = NodeRealizer.debugFlag;
    final double deltaX = x - this.lastX;
    final double deltaY = y - this.lastY;
    this.lastX = x;
    this.lastY = y;
    byte type;
    if (this.currentTarget instanceof Part) {
      type = pointCandidateType(this.pointStrategy);
      if (D)
        type = lineCandidateType(this.lineStrategy);
    } else
      type = lineCandidateType(this.lineStrategy);
    // A highlight is created only when none exists, so the mode chosen at its creation holds for
    // the rest of the drag; code 0 removes any existing highlight.
    done: {
      unknown: {
        inactive: {
          switch (type) {
            case 0:
              if (this.candidateHighlight != null) {
                this.canvas.removeListener(this.candidateHighlight);
                this.candidateHighlight = null;
                if (D)
                  break;
              }
              break done;
            case 1:
              break inactive;
            case 2:
              break;
            default:
              break unknown;
          }
          if (this.candidateHighlight != null)
            break done;
          this.candidateHighlight = new CandidateHighlight(this, null);
          this.canvas.addListener(this.candidateHighlight);
          candidateHighlight.setActive(true);
          if (!D)
            break done;
        }
        if (this.candidateHighlight != null)
          break done;
        this.candidateHighlight = new CandidateHighlight(this, null);
        this.canvas.addListener(this.candidateHighlight);
        this.candidateHighlight.setActive(false);
        if (!D)
          break done;
      }
      throw new IllegalStateException("Unknown Candidates Type");
    }
    // The target's current outline, shifted by this step, becomes the candidate position.
    final Outline o =
      this.currentTarget
        .getOutline()
        .translate(deltaX, deltaY);
    // When snapping, the last point becomes the snapped position, so the next step is measured
    // from there rather than from the mouse.
    if (isOverlayPassThrough(this.dragEvent)) {
      final Point2 p = getOverlay().snap(o.getPosition());
      o.setPosition(p);
      this.lastX = p.getX();
      this.lastY = p.getY();
      if (!D) {
        setCandidateValue(o);
        return;
      }
    }
    // With a modifier held, the overlay's state is cleared and the outline is used unsnapped.
    if (isOverlayShown())
      getOverlay().clearState();
    setCandidateValue(o);
  }

  private Node2 findCandidateAt(Outline outline) {
    return findCandidate(outline, this.candidates);
  }

  protected Node2 findCandidate(Outline outline, ChainList candidates2) {
    return findNearestCandidate(outline.getPosition(), candidates2);
  }

  /**
   * Linear scan for the candidate whose path position is closest to the given point. The strict
   * comparison keeps the first of equally near candidates, and a null or empty list gives null.
   */
  private Node2 findNearestCandidate(Point2 position, ChainList candidates2) {
    final boolean D = NodeRealizer.debugFlag;
    if (candidates2 == null)
      return null;
    double minDistance = Double.MAX_VALUE;
    Node2 minCandidate = null;
    final Cursor2 ci = candidates2.cursor();
    while (ci.hasCurrent()) {
      final Node2 c = (Node2)ci.current();
      if (D)
        return c;
      final Node2 candidate = c;
      final Point2 cp = candidate.getPath().getPosition();
      final double distance = Point2.distance(position, cp);
      if (distance < minDistance) {
        minDistance = distance;
        minCandidate = c;
      }
      ci.advance();
      if (D)
        break;
    }
    return minCandidate;
  }

  /**
   * Writes the target's value from the outline using the strategy currently on the target. It then
   * points the highlight at the nearest candidate and, in active mode, stores the preview value
   * computed with the saved strategy.
   */
  private void setCandidateValue(Outline outline) {
    final boolean D = NodeRealizer.debugFlag;
    // First update the actual Value of the Target
    final MouseEvent evt = this.dragEvent;
    targetValue: {
      if (currentTarget instanceof Part) {
        final Part part = asPoint();
        final LabelModel strategy = part.getLabelModel();
        final NodeRealizer r = part.getRealizer();
        Object value = computePointValue(strategy, outline, r, evt);
        currentTarget.setValue(value);
        if (!D)
          break targetValue;
      }
      if (currentTarget instanceof EdgeLabel) {
        final EdgeLabel label = asLine();
        final LabelPlacementModel strategy = label.getPlacementModel();
        final EdgeRealizer r = label.getRealizer();
        Object value = computeLineValue(strategy, outline, r, evt);
        currentTarget.setValue(value);
      }
    }
    // Now set the hovered candidate and the pending value for feedback.
    if (candidateHighlight != null) {
      CandidateHighlight.setHoveredOf(candidateHighlight, findCandidateAt(outline));
      if (candidateHighlight.isActive()) {
        if (currentTarget instanceof Part) {
          Object value =
            computePointValue(
              this.pointStrategy,
              outline,
              asPoint().getRealizer(),
              evt);
          CandidateHighlight.setPendingValueOf(candidateHighlight, value);
          if (!D)
            return;
        }
        if (currentTarget instanceof EdgeLabel) {
          Object value =
            computeLineValue(
              this.lineStrategy,
              outline,
              asLine().getRealizer(),
              evt);
          CandidateHighlight.setPendingValueOf(candidateHighlight, value);
        }
      }
    }
  }

  protected void onSegmentMoved(
    double deltaX,
    double deltaY,
    double x,
    double y) {
    // Hook for subclasses; does nothing by default.
  }

  /**
   * Commits at the last drag point; does nothing unless the tool is active.
   */
  public void commitDrag() throws UnsupportedOperationException {
    if (isActive()) {
      stopDrag(this.lastX, this.lastY, true);
    }
  }

  /**
   * Returns 0 for ContinuousLabelModel and FixedPointStrategy, meaning no highlight and a computed
   * value. Every other model gets 1, meaning candidates are shown and the nearest one is used on
   * release.
   */
  protected byte pointCandidateType(LabelModel model) {
    if (model instanceof ContinuousLabelModel) {
      return 0;
    }
    if (model instanceof FixedPointStrategy) {
      return 0;
    }
    return 1;
  }

  /**
   * Same rule for line strategies: SmartEdgeLabelModel and RadialLabelStrategy give 0, all others
   * 1.
   */
  protected byte lineCandidateType(LabelPlacementModel strategy) {
    if (strategy instanceof SmartEdgeLabelModel) {
      return 0;
    }
    if (strategy instanceof RadialLabelStrategy) {
      return 0;
    }
    return 1;
  }

  /**
   * The event is not used here; subclasses can override this method to take it into account.
   */
  protected Object computePointValue(
    LabelModel strategy,
    Outline outline,
    NodeRealizer realizer,
    MouseEvent evt) {
    return strategy.getParameter(outline, realizer);
  }

  /**
   * Passes the edge realizer and its source and target node realizers; the event is ignored, as in
   * computePointValue.
   */
  protected Object computeLineValue(
    LabelPlacementModel strategy,
    Outline outline,
    EdgeRealizer realizer,
    MouseEvent evt) {
    return strategy.getParameter(
      outline,
      realizer,
      realizer.getSourceRealizer(),
      realizer.getTargetRealizer());
  }

  /**
   * Builds the listener event from the tool and target, the mouse event's extended modifiers, the
   * given point, and whether overlay snapping applies to that event.
   */
  private ToolEvent createEvent(
    ToolContext target,
    MouseEvent e,
    double x,
    double y) {
    return new ToolEvent(
      this,
      target,
      e.getModifiersEx(),
      x,
      y,
      isOverlayPassThrough(e));
  }

  /**
   * Package accessors that let CandidateHighlight read the drag state.
   */
  static Part pointOf(SnapDragTool s) {
    return s.asPoint();
  }

  static EdgeLabel lineOf(SnapDragTool s) {
    return s.asLine();
  }

  static Color getOutlineColor() {
    return outlineColor;
  }

  static ChainList candidatesOf(SnapDragTool t) {
    return t.candidates;
  }

  static LabelPlacementModel lineStrategyOf(SnapDragTool t) {
    return t.lineStrategy;
  }

  static LabelModel pointStrategyOf(SnapDragTool t) {
    return t.pointStrategy;
  }
}
