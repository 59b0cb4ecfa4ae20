/*
 * Group-bounds provider that ignores the child nodes and returns the group node's current bounds
 * as read from the graph.
 */
package app.graph.layout2;

import app.graph.Diagram;
import app.layout.NodeBounds;
import app.layout.align.GroupBoundsProvider;
import app.linked.ElementList;
import app.linked.Node3;

import java.awt.geom.Rectangle2D;

/**
 * Provides the current bounds of the group node itself.
 */
class NodeBoundsCalculator implements GroupBoundsProvider {
    private final LayoutEngine layout;

    NodeBoundsCalculator(LayoutEngine layout) {
        this.layout = layout;
    }

    public Rectangle2D computeBounds(Diagram graph, Node3 groupNode, ElementList childNodes) {
        final NodeBounds bounds = graph.getNodeBounds(groupNode);
        // A fresh rectangle is returned, so callers can change it without moving the node.
        return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }
}
