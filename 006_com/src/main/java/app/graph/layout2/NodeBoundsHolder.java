package app.graph.layout2;

import app.geom.Box2;
import app.geom.Item;

import java.awt.Rectangle;

/**
 * Wraps node bounds with spatial item.
 */
class NodeBoundsHolder implements Item {
    /**
     * The bounds of the held node.
     */
    public Rectangle bounds;
    /**
     * The bounds of the held node as a box.
     */
    private Box2 yBounds;

    /**
     * Creates a node bounds holder for the given node bounds.
     */
    NodeBoundsHolder(Rectangle nodeBounds) {
        // The box is built once from the current values, so later changes to the public bounds do
        // not reach getYBounds.
        this.bounds = nodeBounds;
        this.yBounds = new Box2(
            bounds.x,
            bounds.y,
            bounds.width,
            bounds.height);
    }

    public Box2 getYBounds() {
        return this.yBounds;
    }
}
