/*
 * Builds a cell grid of the graph's nodes during layout and publishes it as graph data providers,
 * which gridOf reads back. attach registers three hooks on the Boundary. The addLayouter hook
 * creates the grid, registers both providers and adds a move listener that keeps the grid cells in
 * step with node moves. The addPreLayouter hook clears and refills an existing grid, and the
 * addPostLayouter hook unregisters both providers. gridOf throws IllegalStateException whenever no
 * provider is registered under GRID_KEY.
 */
package app.layout.force;

import app.graph.Node2;
import app.graph.NodePredicate;
import app.layout.DecodeContext;
import app.layout.force.grid.CellGrid;
import app.layout.force.grid.NodeGridLookup;
import app.util.DataAccessor;

/**
 * <p>Manages the node grid and its associated data providers.</p>
 */
public class NodeGridFeature extends LayoutBase {
    /**
     * Null until the addLayouter hook first runs; the pre-layout hook checks for that and does
     * nothing until then.
     */
    private CellGrid grid;
    /**
     * Used as both the cell width and the cell height; the no-argument constructor picks 300.
     */
    private int cellSize;
    private NodeGridLookup lookup;
    /**
     * Key that ties the provider registered in attach to the lookup in gridOf.
     */
    public static final Object GRID_KEY = "NodeGridFeature.DP_KEY_NODE_GRID";

    public NodeGridFeature() {
        this(300);
    }

    public NodeGridFeature(final int cellSize) {
        this.cellSize = cellSize;
    }

    public void attach(final Boundary b) {
        super.attach(b);
        b.addLayouter(new Layouter() {
            private final NodeGridFeature feature = NodeGridFeature.this;

            public void onLayout(final LayoutContext context, final LayoutGraph graph) {
                feature.grid = new CellGrid(cellSize, cellSize, new CellGrid.Provider() {
                    // The value fed to the grid for each node is the body's getX2, or 0 when the
                    // node has no body in this layout graph.
                    public double getValue(final Node2 node) {
                        final Body body = graph.getBody(node);
                        if (body == null) {
                            return 0.0d;
                        }
                        return body.getX2();
                    }
                });
                feature.grid.update(graph.getGraph());
                lookup = new NodeGridLookup(feature.grid);
                graph.getGraph().addDataProvider(lookup);
                // Reads the grid field at call time, so callers get the grid created by the latest
                // run.
                graph.getGraph().addDataProvider(GRID_KEY, new DataAccessor() {
                    public Object get(final Object arg0) {
                        return grid;
                    }
                });
                // Removing the node at its old coordinates before inserting it at the new ones
                // keeps each node in the cell that matches its current position.
                graph.addNodeMoveListener(new NodeMoveListener() {
                    public void onNodeMoved(final NodeMoveEvent e) {
                        grid.removeNode(e.getNode().getNodeAt(), e.getOldX(), e.getOldY(), e.getOldZ());
                        grid.insertNode(e.getNode().getNodeAt(), e.getNewX(), e.getNewY(), e.getNewZ());
                    }
                });
            }
        });
        b.addPreLayouter(new Layouter() {
            private final NodeGridFeature feature = NodeGridFeature.this;

            public void onLayout(final LayoutContext context, final LayoutGraph graph) {
                if (feature.grid == null) {
                    return;
                }
                feature.grid.clear();
                feature.grid.update(graph.getGraph());
            }
        });
        b.addPostLayouter(new Layouter() {
            private final NodeGridFeature feature = NodeGridFeature.this;

            public void onLayout(final LayoutContext context, final LayoutGraph graph) {
                // Removes both providers; after this, gridOf on this graph throws.
                graph.getGraph().unregister(feature.lookup);
                graph.getGraph().unregisterKey(GRID_KEY);
            }
        });
    }


    /**
     * <p>Returns the grid that was used by the GenericOrganicLayouter during its operation.</p>
     */
    public static CellGrid gridOf(final LayoutView view) {
        return gridOf(view.getGraph());
    }


    /**
     * <p>Returns the grid that was used by the GenericOrganicLayouter during its operation.</p>
     */
    public static CellGrid gridOf(final DecodeContext context) {
        // The provider registered in attach ignores its argument, so get(null) yields the grid.
        final NodePredicate provider = context.getDataProvider(GRID_KEY);
        try {
            if (provider == null) {
                throw new IllegalStateException("No DataProvider containing the grid found." +
                        "Has the feature NodeGridFeature been added to the GenericOrganicLayouter?");
            }
        } catch (final IllegalStateException e) {
            throw e;
        }
        return (CellGrid) provider.get(null);
    }
}
