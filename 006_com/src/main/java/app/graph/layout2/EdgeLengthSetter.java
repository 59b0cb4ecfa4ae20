/*
 * Force-updater hook that, when the graph has a movable-nodes provider registered, walks the
 * layouter's nodes and sets the layout mass of each node that provider rejects to 1.0.
 */
package app.graph.layout2;

import app.graph.Diagram;
import layout.force.ForceDirectedLayouter;
import layout.force.ForceUpdater;
import app.graph.layout2.force.LayoutContext;
import app.linked.DataProvider;
import app.linked.Node3;
import app.linked.NodeCursor;

/**
 * Updates the force model during the layout process.
 *  
 */
class EdgeLengthSetter implements ForceUpdater {
    private final LayoutEngine layout;

    EdgeLengthSetter (LayoutEngine layout) {
        this.layout = layout;
    }

    public void apply(LayoutContext context, ForceDirectedLayouter layouter) {int debug = OutputRestriction.debugFlag;
        Diagram graph = layouter.getGraph();

        // Without a movable-nodes provider no node is touched, so the force model keeps its masses
        // unchanged.
        final DataProvider nodes = graph.getDataProvider(LayoutEngine.MOVABLE_NODES_KEY);
        if (nodes != null) {
            for (NodeCursor nc = graph.getNodeCursor();nc.valid();nc.next()) {
                final Node3 node = nc.node();
                //deactivate fixed nodes
                if (!nodes.accepts(node)) {
                    // Nodes the provider accepts keep whatever mass the layouter assigned them.
                    layouter.getLayoutNode(node).setMass(1.0);
                }
                if (debug != 0) {
                    break;
                }
            }
        }
    }
}
