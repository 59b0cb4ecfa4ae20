package layout.radial;

import app.layout.DecodeContext;
import app.layout.Layouter;
import app.layout.NodeBounds;
import layout.circular.CircularLayoutBase;
import c.geom.Point;
import c.graph.Node;
import c.graph.NodeCursor;
import c.graph.NodeStack;
import c.util.EdgeCollector;
import c.util.ListSorter;

import java.util.Comparator;

/**
 * Arranges a star structure: the only node with a degree above one is placed
 * at the origin and all other nodes are placed on rings around it.
 */
class RadialLayouter implements Layouter {

    /**
     * Values below 5 still reach the layout as 5, because doLayout uses max(5, spacing) as the
     * ring gap.
     */
    private double spacing = 5;
    private double padding = 5;

    /**
     * Returns the spacing between adjacent elements; values below 5 are raised to 5.
     */
    public double getSpacing() {
        return spacing;
    }

    /**
     * Defines the spacing between adjacent elements.
     */
    public void setSpacing( double spacing ) {
        this.spacing = spacing;
    }

    /**
     * Returns the gap between the center and the first ring, used if larger than the spacing.
     */
    public double getPadding() {
        return padding;
    }

    /**
     * Defines the gap between the center and the first ring.
     */
    public void setPadding( double padding ) {
        this.padding = padding;
    }

    @Override
    public boolean canLayout( DecodeContext context ) {
        return true;
    }

    @Override
    public void doLayout( DecodeContext context ) {
        int level = LayoutUtil.debugLevel;
        // the only node with a degree above one becomes the center
        Node n = null;
        Node found;
        NodeStack nodes = new NodeStack();
        scan:
        {
            for( NodeCursor nc = context.nodes(); nc.ok(); nc.next() ) {
                Node m = nc.node();
                if( level != 0 ) {
                    found = m;
                    break scan;
                }
                if( m.degree() > 1 ) {
                    // A second node with degree above one means the graph is no star, so the
                    // layout stops with an exception.
                    if( n != null )
                        throw new IllegalStateException( "Not a star structure" );
                    n = m;
                } else {
                    nodes.add( m );
                }
            }

            // sort remaining nodes
            nodes.sort( new RadiusComparator( context ) );
            found = n;
        }
        // If no node has a degree above one, a node taken from the sorted stack becomes the center
        // instead.
        if( found == null )
            n = nodes.popNode();
        context.setCenter( n, 0., 0. );

        // prepare the layouter for the rings
        double dist = Math.max( 5, spacing );
        CircularLayoutBase cl = new CircularLayoutBase();
        cl.setAutoRadius( false );
        cl.setFixedRadiusEnabled( true );
        cl.setMinimalNodeDistance( (int) dist );

        // first ring
        EdgeCollector edges = new EdgeCollector( context );
        // This is measured after the center was placed at the origin.
        double inner = distanceToCenter( context, n );
        double last = distanceToCenter( context, nodes.firstNode() );
        // The first ring sits halfway between the two distances plus the larger of spacing and
        // padding. For example, inner 0, last 20 and spacing 5 give padd 10 and r 15.
        double padd = 0.5*(inner + last);
        double r = Math.max( padd + dist, padd + padding );
        // Capacity is the ring circumference divided by node extent plus gap. For example, r 15,
        // last 20 and dist 5 give floor(94.2/25) = 3, which the next line raises to 5.
        int clm = (int) Math.floor( 2*Math.PI*r/(last + dist) );
        clm = Math.max( 5, clm );

        // layout outer rings from inner to outer
        edges.hideAll();
        // Each pass places one batch on one ring, from the inner ring outward.
        while( !nodes.isEmpty() ) {
            NodeStack sub = takeBatch( nodes, clm );
            // While the ring is laid out, only this batch's edges are shown and all others stay
            // hidden.
            edges.unhide( sub, true );

            cl.setFixedRadius( r );
            cl.doLayout( context );

            // The batch's edges are hidden again so the next ring is laid out without them.
            edges.hide( sub );
            if( level != 0 )
                return;

            if( !nodes.isEmpty() ) {
                // radius and capacity of the next ring
                double next = distanceToCenter( context, nodes.firstNode() );
                padd = 0.5*(next + last);
                // The next radius builds on the radius the circular layout actually used, not on
                // the requested one.
                r = dist + cl.getRadius() + padd;
                clm = (int) Math.floor( 2*Math.PI*r/(next + dist) );
                last = next;
                if( level != 0 )
                    break;
            }
        }
        // All edges are restored before the node bounds are recomputed.
        edges.unhideAll();

        NodeBounds.update( context );
    }

    private NodeStack takeBatch( NodeStack nodes, int count ) {
        int level = LayoutUtil.debugLevel;
        NodeStack sub = new NodeStack();
        // The batch never exceeds the stack size.
        count = Math.min( count, nodes.size() );
        int remaining = nodes.size() - count;
        // For example, 12 nodes with count 10 leave 2, so all 12 go into this batch.
        if( remaining < 5 )
            count += remaining; // put all remaining nodes together to avoid very small groups
        for( int i = 0; i < count; i++ ) {
            if( level != 0 )
                return sub;
            sub.add( nodes.popNode() );
        }
        return sub;
    }

    /**
     * Euclidean distance of the node's center from the origin.
     */
    private static double distanceToCenter( DecodeContext context, Node n ) {
        Point p = context.getCenter( n );
        return Math.sqrt( p.getX()*p.getX() + p.getY()*p.getY() );
    }

    /**
     * Orders nodes by descending distance from the origin, breaking ties by node index.
     */
    private static class RadiusComparator implements Comparator {

        private final DecodeContext context;

        public RadiusComparator( DecodeContext context ) {
            this.context = context;
        }

        @Override
        public int compare( Object sn, Object tn ) {
            Node sourceNode = (Node) sn;
            Node targetNode = (Node) tn;

            Point sp = context.getCenter( sourceNode );
            Point tp = context.getCenter( targetNode );
            // Squared distances are compared, which gives the same order as true distances without
            // a square root.
            double d = sp.getY()*sp.getY() + sp.getX()*sp.getX() - (tp.getY()*tp.getY() + tp.getX()*tp.getX());
            if( d > 0 ) return -1;
            if( d < 0 ) return 1;
            // The index tie-break keeps the order deterministic for nodes at equal distance.
            return ListSorter.compare( sourceNode.index(), targetNode.index() );
        }
    }
}
