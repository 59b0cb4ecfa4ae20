package app.diagram.route;

import app.geom.Box2;
import app.linked.Node3;

/**
 * A special Box2 object holding a reference to a node (the corresponding
 * real node from the graph).
 */
final class NodeBounds extends Box2
{
    // the reference to a real node object (in the graph)
    Node3 node;

    /**
     * Constructor with parameters the bounds and the associated node.
     * @param bounds the coordinates of the bounds.
     * @param node the associated node.
     */
    public NodeBounds(Box2 bounds, Node3 node)
    {
        // Only the four coordinates are taken from bounds, so this box keeps no link to the given
        // object.
        super(bounds.originX, bounds.originY, bounds.width, bounds.height);

        this.node = node;
    }
}
