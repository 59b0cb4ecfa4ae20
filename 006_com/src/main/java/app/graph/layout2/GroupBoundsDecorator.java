/*
 * Wraps another group-bounds provider. For group nodes a flag provider accepts, the result also
 * covers the group node's own current bounds. All other groups get the delegate's result
 * unchanged. The flag provider is either fixed at construction or, when built with a key, looked
 * up from the graph again on every call.
 */
package app.graph.layout2;

import app.graph.Diagram;
import app.layout.NodeBounds;
import app.layout.align.GroupBoundsProvider;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Node3;

import java.awt.geom.Rectangle2D;

/**
 * Cascaded provider of group bounds.
 * For flagged group nodes the current bounds of the group node are included.
 */
final class GroupBoundsDecorator implements GroupBoundsProvider {
    private DataProvider groupProvider = null;
    private Object groupKey = null;
    private final GroupBoundsProvider delegate;

    /**
     * Creates the new decorator.
     * @param delegate the next element in the cascade.
     * @param groupKey the data key for the group flag.
     */
    public GroupBoundsDecorator (final GroupBoundsProvider delegate, final Object groupKey) {
        this.groupKey = groupKey;
        this.delegate = delegate;
    }

    public GroupBoundsDecorator (final GroupBoundsProvider delegate, final DataProvider  groupProvider) {
        this.groupProvider = groupProvider;
        this.delegate = delegate;
    }

    public Rectangle2D computeBounds(Diagram graph, Node3 groupNode, ElementList childNodes) {
        // A key takes precedence and overwrites groupProvider on each call, so the flag always
        // reflects what the graph currently registers under that key.
        if (this.groupKey != null) {
            this.groupProvider = graph.getDataProvider(groupKey);
        }
        if (this.groupProvider != null && this.groupProvider.accepts(groupNode)) {
            if (childNodes.isEmpty()) {
                final NodeBounds bounds = graph.getMutableNodeBounds(groupNode);
                // For an empty flagged group with zero width or height, the delegate supplies the
                // size. It is written into the graph's mutable node bounds, so the node keeps that
                // size afterwards while its position stays.
                if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
                    //take the size from the delegate
                    final Rectangle2D bnds =
                        delegate.computeBounds(graph, groupNode, childNodes);
                    bounds.setSize(bnds.getWidth(), bnds.getHeight());
                }
                // A new rectangle is returned, so later changes to the result don't alter the
                // node's bounds.
                return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
            }
            Rectangle2D nodesBounds = delegate.computeBounds(graph, groupNode, childNodes);

            final NodeBounds b = graph.getMutableNodeBounds(groupNode);
            // Union of the children's bounds and the node's bounds, e.g. children spanning x
            // 10..50 and node spanning x 0..30 give x 0..50, width 50.
            double x = Math.min(nodesBounds.getX(), b.getX());
            double y = Math.min(nodesBounds.getY(), b.getY());
            double maxX = Math.max(nodesBounds.getMaxX(), b.getX() + b.getWidth());
            double maxY = Math.max(nodesBounds.getMaxY(), b.getY() + b.getHeight());
            nodesBounds.setFrame(x, y, maxX - x, maxY - y);
            return nodesBounds;
        } else {
            return delegate.computeBounds(graph, groupNode, childNodes);
        }
    }
}
