/*
 * Shrinks node positions and moves them so the layout's node centers fit a fixed rectangle. apply
 * collects the nodes whose coordinate scale is exactly 1.0 and hides them through a GraphRemover.
 * It then runs fitToBounds on the nodes that remain and brings the hidden ones back with
 * flushPending, so those nodes are neither measured nor moved. fitToBounds uses computeBoundingBox
 * to find scale factors and scaleAround to apply them around the box center. A second bounding box
 * then decides whether a translation is needed. Each method reads the static
 * LayoutGraphData.abortFlag once into a local and stops its loops early when that value is
 * nonzero.
 */
package layout.force;

import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.layout.LayoutGraph;
import graph.transform.GraphRemover;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Special implementation of a {@link ForceUpdater} that checks whether the
 * layout is too big for the given area and thus scales the result down to
 * fit into the area.
 * <p>
 * Additionally, the layout is moved into the center of the area if it is not
 * contained in it.
 * </p>
 */
public class BoundedLayoutAdjuster
        implements ForceUpdater
{
  /**
   * Target area; half its width and height set how far a node center may lie from the layout
   * center.
   */
  private Rectangle2D.Double bounds;

  public BoundedLayoutAdjuster(final Rectangle2D.Double bounds)
  {
    this.bounds = bounds;
  }

  public void apply(EntityRecord record, LayoutGraphData context)
  {
    final int abortFlag = LayoutGraphData.abortFlag;
    final LayoutGraph layouterData = context.getGraph();
    GraphRemover remover = new GraphRemover(layouterData);

    //temporarily remove the nodes with a scale of 1.0
    final ElementList freeNodes = new ElementList();
    for (NodeCursor nc = layouterData.nodeCursor(); nc.ok(); nc.next()) {
      if (abortFlag != 0) {
        return;
      }
      Node3 node = nc.current();
      NodeCoordinates coordinates = context.getCoordinates(node);
      if (coordinates.getScale() == 1.0d) {
        freeNodes.add(node);
      }
      if (abortFlag != 0) {
        break;
      }
    }
    // Removal has to come before fitToBounds, because every later loop walks the graph's node
    // cursor and must not see the scale-1.0 nodes.
    remover.removeNodes(freeNodes);

    fitToBounds(record, context);

    //now reinsert the removed nodes
    remover.flushPending();
  }

  void fitToBounds(EntityRecord record, LayoutGraphData context)
  {
    final int abortFlag = LayoutGraphData.abortFlag;
    final LayoutGraph lg = context.getGraph();
    if(lg.getNodeCount() == 0) {
      return;
    }

    for(NodeCursor nc = lg.nodeCursor(); nc.ok(); nc.next()) {
      NodeCoordinates nd = context.getCoordinates(nc.current());
      // If any node alone is wider or taller than the area, the method returns and no node is
      // scaled or moved.
      if(nd.getWidth() > bounds.getWidth() || nd.getHeight() > bounds.getHeight()) {
        //a node is bigger than the area - nothing can be done
        return;
      }
      if (abortFlag != 0) {
        break;
      }
    }
    Rectangle2D bb = computeBoundingBox(record, context);
    final double hWidth = bounds.getWidth() / 2;
    final double hHeight = bounds.getHeight() / 2;
    double scaleX = 1.0;
    double scaleY = 1.0;

    for(NodeCursor nc = lg.nodeCursor(); nc.ok(); nc.next()) {
      NodeCoordinates nd = context.getCoordinates(nc.current());
      // deltaX is the node's distance from the box center and dx is the room left after half the
      // node's width. dx/deltaX is the largest scale that keeps this node inside. For example, an
      // area 200 wide gives hWidth 100, and a node 20 wide leaves dx 90; at 180 from the center
      // that gives 0.5. A node exactly at the center gives positive room over zero, which is
      // infinity, and Math.min never picks it.
      double deltaX = Math.abs(bb.getCenterX() - nd.getX());
      double deltaY = Math.abs(bb.getCenterY() - nd.getY());
      double dx = hWidth - nd.getWidth() / 2;
      double dy = hHeight - nd.getHeight() / 2;
      scaleX = Math.min(scaleX, dx / deltaX);
      scaleY = Math.min(scaleY, dy / deltaY);

      if (abortFlag != 0) {
        break;
      }
    }
    // Both factors start at 1.0, so the layout is only ever shrunk, never enlarged. Either axis
    // may keep factor 1.0 while the other shrinks.
    if (abortFlag != 0 || scaleX < 1.0 || scaleY < 1.0) {
      scaleAround(record, context, bb.getCenterX(), bb.getCenterY(), scaleX, scaleY);
    }
    // The box is measured again after scaling; x and y are the shift that puts the new box center
    // on the area's center.
    bb = computeBoundingBox(record, context);
    double x = bounds.getCenterX() - bb.getCenterX();
    double y = bounds.getCenterY() - bb.getCenterY();

    // The box covers node centers only, not node extents, so a layout whose centers already lie
    // inside the area is left where it is.
    if (bounds.contains(bb)) {
      return;
    }
    //move into position
    for(NodeCursor nc = lg.nodeCursor(); nc.ok(); nc.next()) {
      NodeCoordinates coordinates = context.getCoordinates(nc.current());
      coordinates.setX(coordinates.getX() + x);
      coordinates.setY(coordinates.getY() + y);

      if (abortFlag != 0) {
        break;
      }
    }
  }

  /**
   * Takes the min and max of node center coordinates and ignores node sizes; fitToBounds only
   * calls it when the graph has nodes.
   */
  Rectangle2D computeBoundingBox(EntityRecord record, LayoutGraphData context)
  {
    final int abortFlag = LayoutGraphData.abortFlag;
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for(NodeCursor nc = context.getGraph().nodeCursor(); nc.ok(); nc.next()) {
      NodeCoordinates nd = context.getCoordinates(nc.current());
      minX = Math.min(minX, nd.getX());
      minY = Math.min(minY, nd.getY());
      maxX = Math.max(maxX, nd.getX());
      maxY = Math.max(maxY, nd.getY());

      if (abortFlag != 0) {
        break;
      }
    }
    return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * The composed transform maps each point p to t + s·(p − t). With t = 100 and s = 0.5, an x of
   * 300 becomes 200, so the box center stays fixed.
   */
  void scaleAround(EntityRecord record, LayoutGraphData context, double tx, double ty,
                          double sx, double sy)
  {
    final int abortFlag = LayoutGraphData.abortFlag;
    final LayoutGraph lg = context.getGraph();
    AffineTransform at = new AffineTransform();
    Point2D point = new Point2D.Double();

    at.translate(tx, ty);
    at.scale(sx, sy);
    at.translate(-tx, -ty);
    for(NodeCursor nc = lg.nodeCursor(); nc.ok(); nc.next()) {
      NodeCoordinates nd = context.getCoordinates(nc.current());
      point.setLocation(nd.getX(), nd.getY());
      // Source and destination are the same Point2D, which AffineTransform.transform accepts, so
      // one object is reused for every node.
      at.transform(point, point);
      nd.setX(point.getX());
      nd.setY(point.getY());

      if (abortFlag != 0) {
        break;
      }
    }
  }
}
