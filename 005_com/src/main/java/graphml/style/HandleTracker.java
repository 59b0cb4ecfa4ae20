/*
 * Provides shared plumbing for tools that react to mouse events on a canvas showing a Graph. bind
 * stores the canvas and graph, and reset clears them before the base reset runs. The helper
 * predicates classify left-button presses, single clicks and double clicks. Two hit tests decide
 * whether a point falls in the extra space above a row or to the left of a column. Small static
 * helpers resolve the item for a node and register painters on the canvas.
 */
package graphml.style;

import app.canvas.DrawingView;
import app.canvas.Event;
import app.canvas.Handle;
import app.canvas.Item2;
import app.canvas.Overlay;
import app.canvas.Painter;
import app.canvas.Tool;
import app.canvas.ToolDispatcher;
import app.geom.Padding;
import app.graph.Node2;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

abstract class HandleTracker extends Tool implements ToolDispatcher.ToolHandler {
  DrawingView canvas;
  Graph graph;

  /** {@inheritDoc} */
  @Override
  public void bind(DrawingView canvas, ToolDispatcher dispatcher, Item2 graph) {
    // Any other item type clears both references, so subclasses must expect null canvas and graph
    // after binding.
    if (graph instanceof Graph) {
      this.canvas = canvas;
      this.graph = (Graph) graph;
    } else {
      this.canvas = null;
      this.graph = null;
    }
  }

  /** {@inheritDoc} */
  @Override
  public Cursor cursorFor(Event event) {
    return null;
  }

  @Override
  public void reset() {
    // Tool state is dropped first, so the base reset never runs while the old canvas and graph are
    // still referenced.
    clearState();
    super.reset();
  }

  void clearState() {
    canvas = null;
    graph = null;
  }

  boolean isLeftButton(Event event) {
    return (MouseEvent.BUTTON1 == event.getButton());
  }

  boolean isLeftPress(Event event) {
    return (MouseEvent.MOUSE_PRESSED == event.getId())
            && isLeftButton(event);
  }

  boolean isSingleClick(Event event) {
    return (MouseEvent.MOUSE_CLICKED == event.getId())
            && (1 == event.getClickCount()) && isLeftButton(event);
  }

  boolean isDoubleClick(Event event) {
    return (MouseEvent.MOUSE_CLICKED == event.getId())
            && (2 == event.getClickCount()) && isLeftButton(event);
  }

  boolean hitsRowHandle(Graph graph, Graph.Row row,
                        double x, double y, boolean top) {
    // For the first row, the strip runs from the row's top edge down to where the layout's first
    // row begins. If the layout starts no lower than the row, this returns false without checking
    // the row padding. Every other case, including a first row tested with top false, uses the
    // strip formed by the row's top padding.
    if (top && 0 == row.getIndex()) {
      double pay = graph.getLayout().getRow(0).getBounds().getY();
      Rectangle2D bounds = row.getBounds();
      if (pay> bounds.getY()) { // indication of extra space on top
        bounds.setFrame(bounds.getX(), bounds.getY(),
                        bounds.getWidth(), pay - bounds.getY());
        return bounds.contains(x, y);
      }
    } else { // inner rows
      Padding pad = row.getPadding();
      if (pad.top > 0.0) {
        Rectangle2D bounds = row.getBounds();
        bounds.setFrame(bounds.getX(), bounds.getY(),
                        bounds.getWidth(), pad.top);
        return bounds.contains(x, y);
      }
    }

    return false;
  }

  boolean hitsColumnHandle(Graph graph, Graph.Column column,
                           double x, double y, boolean left) {
    // This mirrors the row test sideways: for the first column the strip runs from its left edge
    // to where the layout's first column starts. Otherwise the strip is the column's left padding.
    if (left && 0 == column.getIndex()) { // first column
      double padx = graph.getLayout().getColumn(0).getBounds().getX();
      Rectangle2D bounds = column.getBounds();
      if (padx > bounds.getX()) { // indication of extra space on left
        bounds.setFrame(bounds.getX(), bounds.getY(),
                        padx - bounds.getX(), bounds.getHeight());
        return bounds.contains(x, y);
      }
    } else {
      Padding pad = column.getPadding();
      if (pad.left > 0.0) { // inner and last columns
        Rectangle2D bounds = column.getBounds();
        bounds.setFrame(bounds.getX(), bounds.getY(),
                        pad.left, bounds.getHeight());
        return bounds.contains(x, y);
      }
    }

    return false;
  }

  /**
   * A node handle wins over an edge handle, and an edge handle maps to the edge's source node. A
   * handle with neither gives null.
   */
  Node2 getTargetNode(Handle handle) {
    if (handle.hasNode()) {
      return handle.getNode();
    }
    if (handle.hasEdge()) {
      return handle.getEdge().getSourceNode();
    }

    return null;
  }

  static Item2 resolveItem(Overlay overlay, Node2 node) {
    return ItemResolver.resolve(overlay, node);
  }

  static void registerHandle(DrawingView canvas, Painter painter) {
    // The remove-then-add pair lets this be called repeatedly for the same painter during handle
    // setup.
    canvas.removePainter(painter);
    canvas.addPainter(painter);
  }
}
