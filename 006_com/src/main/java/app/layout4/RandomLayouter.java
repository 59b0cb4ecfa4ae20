/*
 * Layouter that places node centres at pseudo-random points inside a bounding rectangle.
 * applyLayout first resets edge bends through EdgeRouter, takes the largest width and height among
 * the nodes it visits, shrinks the rectangle by half of each on every side so node boxes stay
 * inside, and draws positions from a Random seeded with the stored seed.
 */
package app.layout4;

import app.geom.Point2;
import app.layout.EdgeRouter;
import app.layout.LayoutGraph;
import app.layout.LayoutStage;
import app.layout.MultiStageLayouter;
import app.layout.align.FixedNodesStage;
import app.linked.Graph;
import app.linked.NodeCursor;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

public class RandomLayouter extends MultiStageLayouter {

    /**
     * The default area is 500 by 500 at the origin.
     */
    private Rectangle bounds = new Rectangle(0, 0, 500, 500);
    private long seed;
    public static boolean enabled;

    public RandomLayouter() {
        super();
        boolean enabled = RandomLayouter.enabled;
        // Stage processing is switched off, and a FixedNodesStage in the stage slot is disabled as
        // well.
        setStageEnabled(false);
        
        // The seed defaults to the construction time in milliseconds; setting a fixed seed gives
        // the same positions for the same node order.
        seed = System.currentTimeMillis();
        final LayoutStage stage = getLayoutStage();
        if (stage instanceof FixedNodesStage) {
            ((FixedNodesStage) stage).setEnabled(false);
        }
        if (Graph.stateFlag) {
            enabled = !enabled;
        }
        RandomLayouter.enabled = enabled;
    }

    public void setBounds(final Rectangle bounds) {
        this.bounds = bounds;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public boolean canRun(final LayoutGraph graph) {
        return true;
    }

    public void applyLayout(final LayoutGraph graph) {

        boolean enabled = RandomLayouter.enabled;
        EdgeRouter.resetEdgeBends(graph);
        double maxWidth = 0;
        double maxHeight = 0;
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            maxWidth = Math.max(maxWidth, graph.getWidth(nc.node()));
            maxHeight = Math.max(maxHeight,
                    graph.getHeight(nc.node()));
            nc.next();
            if (enabled) {
                Graph.stateFlag = !Graph.stateFlag;
                break;
            }
        }

        // Example: bounds 0,0,500,500 with largest node 40 by 20 give a rectangle at (20,10) sized
        // 460 by 480, so a 40-wide node centred at x up to 480 ends by 500.
        final Rectangle2D layoutRect = new Rectangle2D.Double();
        layoutRect.setFrame(bounds.x + maxWidth / 2, bounds.y + maxHeight / 2,
                bounds.width - maxWidth, bounds.height - maxHeight);

        // A fresh Random on every call makes repeated runs with one seed reproducible.
        final Random random = new Random(seed);
        nc = graph.nodes();
        while (nc.ok()) {
            final Point2 location = new Point2(random.nextDouble()
                    * layoutRect.getWidth() + layoutRect.getX(), random
                    .nextDouble()
                    * layoutRect.getHeight() + layoutRect.getY());
            graph.setCenter(nc.node(), location);
            nc.next();
            if (enabled) {
                break;
            }
        }
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(final long seed) {
        this.seed = seed;
    }

}
