/*
 * Bounds provider that returns a new rectangle built from the node layout's x, y, width and height
 * for the given node. The access path is ignored.
 */
package layout.radial;

import app.layout.DecodeContext;
import app.layout.NodeBox;
import c.f.grouping.BoundsProvider;
import c.graph.Node;
import c.graph.NodeStack;

import java.awt.geom.Rectangle2D;

class NodeBoundsProvider implements BoundsProvider {

    private final LayoutUtil owner;

    NodeBoundsProvider( LayoutUtil owner ) {
        this.owner = owner;
    }

    @Override
    public Rectangle2D getBounds( DecodeContext context, Node node, NodeStack accessPath ) {
        NodeBox b = context.getNodeLayout( node );
        return new Rectangle2D.Double( b.getX(), b.getY(), b.getWidth(), b.getHeight() );
    }
}
