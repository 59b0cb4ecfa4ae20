package layout.graph.route;

import app.linked.Node3;

/**
 * Routing data stored per edge.
 */
class EdgeInfo {
    /**
     * Starts at 0, MODE_NONE, until setLane is called.
     */
    int lane; // Mode
    Node3 group; // Source/target group
}
