/*
 * Layout stage that runs its delegate on enlarged nodes and then shrinks them back. Before the
 * delegate runs, each node becomes a square whose side is its diagonal plus 2.5 times the owner's
 * spacing, centred where the node was; the original sizes are kept in an array and put back
 * afterwards around the centres the delegate chose.
 */
package app.bus.router;

import app.layout.LayoutGraph;
import app.layout.LayoutStage;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.linked.NodeCursor;

final class NodeSizeScaler implements LayoutStage {
    private Layouter delegate;
    private final QueryHolder owner;

    private NodeSizeScaler(final QueryHolder owner) {
        this.owner = owner;
    }

    public boolean canLayout(final LayoutGraph layoutgraph) {
        // With no delegate the stage reports it can lay out anything, and doLayout then does
        // nothing.
        return (delegate == null) || delegate.canLayout(layoutgraph);
    }

    public void doLayout(final LayoutGraph layoutgraph) {
        final Layouter layouter = getCoreLayouter();
        if (layouter != null) {
            // Width and height sit at positions 2i and 2i+1 for node index i, so node indices must
            // lie below nodeCount.
            final double[] w = new double[layoutgraph.nodeCount() * 2];
            for (NodeCursor nc1 = layoutgraph.nodes(); nc1.ok();) {
                int n = nc1.node().index() << 1;
                NodeBounds b = layoutgraph.getNodeLayout(nc1.node());
                w[n++] = b.getWidth();
                w[n] = b.getHeight();
                // Example: a 30 by 40 node with spacing 4 gets side 50 + 10 = 60; its centre
                // (15,20) stays put, so its corner moves from (0,0) to (-15,-10).
                final double max = Math.sqrt(b.getWidth() * b
                        .getWidth()
                        + b.getHeight() * b.getHeight())
                        + QueryHolder.getSpacing(owner) * 2.5D;
                final double centerX = b.getX() + b.getWidth() * 0.50D;
                final double centerY = b.getY() + b.getHeight() * 0.50D;
                b.setSize(max, max);
                b.setLocation(centerX - max / 2D, centerY
                        - max / 2D);
                nc1.next();
            }

            layouter.doLayout(layoutgraph);
            for (NodeCursor nc = layoutgraph.nodes(); nc.ok(); nc
                    .next()) {
                int n1 = nc.node().index() << 1;
                NodeBounds b1 = layoutgraph.getNodeLayout(nc.node());
                final double centerX1 = b1.getX() + b1.getWidth() * 0.50D;
                final double centerY1 = b1.getY() + b1.getHeight() * 0.50D;
                // Only the size is reset; the centre the delegate produced is kept.
                b1.setSize(w[n1], w[n1 + 1]);
                b1.setLocation(centerX1 - w[n1] / 2D, centerY1
                        - w[n1 + 1] / 2D);
            }

        }
    }

    /**
     * Returns the delegate. The delegate computes a layout for the nodes of the
     * graph.
     * 
     * @return The layouter that is used to compute the layout.
     */
    public Layouter getCoreLayouter() {
        return delegate;
    }

    /**
     * Sets the delegate. The delegate computes a layout for the nodes of the
     * graph.
     * @param delegate The layouter that is used to compute the layout.
     */
    public void setCoreLayouter(final Layouter delegate) {
        this.delegate = delegate;
    }

    /**
     * The BatchHolder argument is ignored.
     */
    NodeSizeScaler(final QueryHolder owner, final BatchHolder bh) {
        this(owner);
    }
}
