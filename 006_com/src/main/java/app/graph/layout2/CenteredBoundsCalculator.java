package app.graph.layout2;

import app.graph.Diagram;
import app.layout.align.GroupBoundsProvider;
import app.linked.ElementList;
import app.linked.Node3;

import java.awt.geom.Rectangle2D;

/**
 * Centers the bounds of an empty group on the group node.
 */
 final class CenteredBoundsCalculator implements GroupBoundsProvider{
    private final GroupBoundsProvider delegate;

    public CenteredBoundsCalculator(final GroupBoundsProvider delegate) {
        this.delegate = delegate;
    }

    public Rectangle2D computeBounds(Diagram graph, Node3 groupNode, ElementList childNodes) {
        //only center the bounds when there are no child nodes.
        if (childNodes.isEmpty()) {
            // Only the delegate's size is kept. Example: center (50,40) and a 20x10 result give
            // (40,35,20,10). The delegate's rectangle is changed in place.
            final Rectangle2D bounds = delegate.computeBounds(graph, groupNode, childNodes);
            //move to center of group
            double x = graph.getCenterX(groupNode);
            double y = graph.getCenterY(groupNode);
            bounds.setFrame(
                x - bounds.getWidth() * 0.5,
                y - bounds.getHeight() * 0.5,
                bounds.getWidth(),
                bounds.getHeight());
    
            return bounds;
        }
        // Groups with children use the delegate as is.
        return delegate.computeBounds(graph, groupNode, childNodes);
    }

}
