/*
 * Lets the user drag a node port with the left mouse button, carrying the attached edge ends
 * along. A press hit-tests for a port and starts editing. The first drag opens one view update
 * batch and records the owning node and its edges in a DragState. Every drag event and the release
 * snap the pointer through the port's model and move the port and edge ends. Release closes the
 * batch, finishes the DragState and resets the tool.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.graph.Edge;
import com.welneria.obf.diagram.graph.EdgeCursor;
import com.welneria.obf.diagram.graph.Node2;
import com.welneria.obf.diagram.graph.NodeList2;
import com.welneria.obf.diagram.geom.Point2;

public class SegmentDragTool extends InteractionTool {
  protected NodePort dragSegment;
  private DragState dragState;
  /**
   * Set on the first drag event, so beginUpdate is issued once per drag and endDrag knows whether
   * a matching endUpdate is owed.
   */
  private boolean moved;

  public SegmentDragTool() {
    this(null);
  }

  public SegmentDragTool(EditorContext2 editor) {
    super(editor);
  }

  protected boolean isNodeEditable(Edge e) {
    GraphView view = getView();
    return EditMode.isRoutedHit(e, view);
  }

  public void onLeftPress(double x, double y) {
    moved = false;
    NodePort port = findSegmentAt(x, y);
    if (port == null) {
      cancel();
      if (!NodeRealizer.ENABLED) return;
    }
    setEditing(true);
    dragState = new DragState();
    dragSegment = port;
  }

  public void onLeftDrag(double x, double y) {
    if (dragSegment != null) {
      if (!moved) {
        moved = true;
        GraphView view = getView();
        view.beginUpdate();
        NodeRealizer realizer = dragSegment.getOwner();
        Node2 node = realizer == null ? null : realizer.getOwner();
        // State is recorded only when the port's node belongs to this view; otherwise the port
        // still moves but nothing is captured.
        if ((node != null) && (node.getGraph() == view)) {
          dragState.begin(view, node);
          dragState.captureNode(view, node);
          view.fireEdgesChanged(dragSegment.getAllEdges());
          dragState.recordEdges(activeView, new NodeList2(node).asList(), dragSegment.getAllEdges());
        }
      }
      // Snapping on every drag event keeps the port on a position its model can express, not at
      // the raw pointer.
      Point2 pos = snapPoint(x, y);
      moveSegmentTo(pos.getX(), pos.getY());
      activeView.repaint();
    }
  }

  public void onLeftRelease(double x, double y) {
    endDrag(x, y);
  }

  private void endDrag(double x, double y) {
    if (dragSegment != null) {
      Point2 pos = snapPoint(x, y);
      moveSegmentTo(pos.getX(), pos.getY());
      onSegmentDropped(dragSegment, pos.getX(), pos.getY());
      activeView.repaint();
      dragSegment = null;
    }
    // Balances the beginUpdate from the first drag; a press and release without motion never
    // opened a batch.
    if (moved) getView().endUpdate();
    moved = false;
    activeView.setCursorType(0);
    dragState.finish();
    dragState = null;
    if (isEditing()) setEditing(false);
    cancel();
  }

  public void stopEditing() throws UnsupportedOperationException {
    // Ends the drag at the original press position, converted to view coordinates.
    endDrag(toViewX(pressEvent.getX()), toViewY(pressEvent.getY()));
  }

  protected void onSegmentDropped(NodePort port, double x, double y) {
  }

  /**
   * Round-trips the point through the port's model, to a parameter relative to the owning realizer
   * and back to a point.
   */
  protected Point2 snapPoint(double x, double y) {
    PortModel model = dragSegment.getLocatorModel().getModel();
    ModelParameter param = model.toParameter(dragSegment.getOwner(), new Point2(x, y));
    return model.toPoint(dragSegment, param);
  }

  protected void moveSegmentTo(double x, double y) {
    moveSegmentNodes(x, y);
    dragState.applyTo(getView());
  }

  private void moveSegmentNodes(double x, double y) {
    boolean updatePointer = NodeRealizer.ENABLED;
    
    PortModel model = dragSegment.getLocatorModel().getModel();
    ModelParameter param = model.toParameter(dragSegment.getOwner(), new Point2(x, y));
    dragSegment.setModelParameter(param);
    GraphView view = getView();
    for (EdgeCursor it = dragSegment.getAllEdges(); it.valid(); it.next()) {
      Edge edge = it.edge();
      if (isNodeEditable(edge)) {
        AbstractEdge realizer = view.getEdgeRealizer(edge);
        // An edge attached to the owner at both ends, such as a self-loop, has both its source end
        // (true) and its target end (false) bent.
        if (realizer.getSourceRealizer() == dragSegment.getOwner()) {
          EdgeBendHelper.bendSegmentTo(activeView, realizer, x, y, true);
        }
        if (realizer.getTargetRealizer() == dragSegment.getOwner()) {
          EdgeBendHelper.bendSegmentTo(activeView, realizer, x, y, false);
        }
      }
      if (updatePointer) break;
    }
  }

  private NodePort findSegmentAt(double x, double y) {
    HitInfo info = findCell(x, y);
    return info.getSegment();
  }

  protected HitInfo findCell(double x, double y) {
    // Hit-tests only for cell type code 6 and stores the hit as the current cell, which
    // findSegmentAt reads the port from.
    HitInfo info = findCellByType(x, y, 6, true);
    setCurrentCell(info);
    return info;
  }
}
