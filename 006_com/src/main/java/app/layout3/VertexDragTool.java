/*
 * Drags a NodePort and moves the ends of its attached edges with it. beginDrag picks the port
 * under the pointer. The first moveDrag opens a graph edit and starts an EditSession move of the
 * node and its edges, and every step passes the pointer through the port's locator factory before
 * moving. finishDrag applies the last position, calls the onDragStep hook and closes the edit only
 * if a move happened.
 */
package app.layout3;

import app.geom.Point2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Node3;
import java.awt.Cursor;

public class VertexDragTool extends AbstractTool2 {
  /**
   * Port being dragged; null when no drag is running.
   */
  protected NodePort candidate;
  private EditSession session;
  /**
   * Set by the first moveDrag so the graph edit is opened once, and closed only if it was opened.
   */
  private boolean moved;

  public VertexDragTool() {
    this((Canvas2)null);
  }

  public VertexDragTool(Canvas2 canvas) {
    super(canvas);
  }

  /**
   * Only edges accepted by EdgeValidator have their ends moved.
   */
  protected boolean acceptsFeature(Edge edge) {
    return EdgeValidator.accepts(edge, getGraph());
  }

  public void beginDrag(double x, double y) {
    this.moved = false;
    NodePort target = findTargetAt(x, y);
    if (target == null) {
      resetTool();
      if (!NodeRealizer.debugFlag)
        return;
    }
    setActive(true);
    this.session = new EditSession();
    candidate = target;
  }

  public void moveDrag(double x, double y) {
    if (this.candidate != null) {
      // Setup is deferred to the first move, so a press without motion opens no edit.
      if (!this.moved) {
        this.moved = true;
        final Graph graph = getGraph();
        graph.startEdit();
        NodeRealizer r = candidate.getRealizer();
        Node3 node = r == null ? null : r.getNode();
        // The node is re-registered in the session and moved only when it belongs to this graph.
        if (node != null && node.getGraph() == graph) {
          session.removeNode(graph, node);
          session.addNode(graph, node);
          graph.selectEdges(candidate.allEdges());
          session.beginMove(
            canvas,
            new ElementList(node).cursor(),
            candidate.allEdges());
        }
      }
      Point2 point = projectPoint(x, y);
      moveTo(point.getX(), point.getY());
      this.canvas.repaint();
    }
  }

  protected void onDragStep(NodePort candidate2, double endX, double endY) {
  }

  /**
   * Round-trips the pointer through the locator factory, so the result is a point the factory
   * produces for this port rather than the raw pointer.
   */
  protected Point2 projectPoint(double x, double y) {
    InterpolationFactory locatorFactory = this.candidate.getLocator().getFactory();
    Interpolation point =
      locatorFactory.toInterpolation(
        this.candidate.getRealizer(),
        new Point2(x, y));
    return locatorFactory.fromInterpolation(this.candidate, point);
  }

  protected void moveTo(double x, double y) {
    // Move to current location.
    moveFeatures(x, y);
    session.update(getGraph());
  }

  /**
   * Stores the new locator on the port, then moves each accepted edge's end that sits on the
   * port's realizer; an edge with both ends there has both ends moved.
   */
  private void moveFeatures(double x, double y) {
    final boolean D = NodeRealizer.debugFlag;
    // Move attachments around.
    Interpolation locator =
      candidate.getLocator().getFactory().toInterpolation(
        candidate.getRealizer(),
        new Point2(x, y));
    candidate.setLocator(locator);
    final Graph graph = getGraph();
    for (EdgeCursor ec = this.candidate.allEdges(); ec.hasCurrent();) {
      Edge edge = ec.current();
      if (acceptsFeature(edge)) {
        EdgeRealizer r = graph.getEdgeRealizer(edge);
        if (r.getSourceRealizer() == this.candidate.getRealizer())
          EndPointMover.moveEnd(canvas, r, x, y, true);
        if (r.getTargetRealizer() == this.candidate.getRealizer())
          EndPointMover.moveEnd(canvas, r, x, y, false);
      }
      ec.advance();
      if (D)
        break;
    }
  }

  private NodePort findTargetAt(double x, double y) {
    return hitTest(x, y).getPortCandidate();
  }

  /**
   * Records every hit before returning it.
   */
  protected Hit hitTest(double x, double y) {
    final Hit hit = hitTest(x, y, 6, true);
    recordHit(hit);
    return hit;
  }

  /**
   * A commit finishes at the press point, converted by toWorldX and toWorldY.
   */
  public void commitDrag() throws UnsupportedOperationException {
    finishDrag(toWorldX(this.pressEvent.getX()), toWorldY(this.pressEvent.getY()));
  }

  public void endDrag(double x, double y) {
    finishDrag(x, y);
  }

  /**
   * The edit is closed only if moveDrag opened it, and moved is then reset for the next drag.
   */
  private void finishDrag(double x, double y) {
    if (this.candidate != null) {
      Point2 point = projectPoint(x, y);
      moveTo(point.getX(), point.getY());
      onDragStep(this.candidate, point.getX(), point.getY());
      this.canvas.repaint();
      this.candidate = null;
    }
    if (this.moved)
      this.getGraph().endEdit();
    this.moved = false;
    this.canvas.setCursorType(Cursor.DEFAULT_CURSOR);
    session.dispose();
    session = null;
    if (isActive()) {
      setActive(false);
    }
    resetTool();
  }
}
