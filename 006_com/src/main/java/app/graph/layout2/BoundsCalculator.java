/*
 * Bounds placer that, for a node with no children, returns a copy of the node's own bounds from
 * the graph as a Rectangle2D; nodes with children get the aligned bounds computed by the
 * superclass.
 */
package app.graph.layout2;

import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.layout.align.AlignedBoundsPlacer;
import app.linked.ChainList;
import app.linked.Node3;

import java.awt.geom.Rectangle2D;

/* Bounds placer that uses the node's own bounds when it has no children. */

class BoundsCalculator extends AlignedBoundsPlacer
  {
    private final GroupingConfig owner;

    BoundsCalculator(GroupingConfig owner)
    {
      this.owner = owner;
    }

    public Rectangle2D computeBounds(
        LayoutGraph graph, 
        Node3 node, 
        ChainList children)
    {
      // A leaf has nothing to align around, so its stored box is reused as is.
      if (children.isEmpty()) {
        NodeBounds bounds = graph.getBounds(node);
        return new Rectangle2D.Double(
            bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
      }
      
      return super.computeBounds(graph, node, children);
    }
  }
