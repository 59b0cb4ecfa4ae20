package layout.force;

import app.linked.Edge;
import app.linked.Node3;

/**
 * Receives the callbacks of a force directed layout run.
 */
public interface LayoutHandler {

    /**
     * Takes work that is run at a later point.
     */
    void runLater(Runnable runnable);

    void begin(LayoutContext context);

    /**
     * Finds out whether the layout is currently running.
     */
    boolean isRunning();

    void end(LayoutContext context);

    /**
     * Finds out whether the layout handler has finished its layout calculations.
     */
    boolean isStopped();

    /**
     * Updates a layout edge property.
     */
    void setEdgeLength(Edge edge, double length);

    /**
     * Updates a layout node property.
     */
    void setNodeX(Node3 node, double x);

    /**
     * Updates a layout node property.
     */
    void setNodeY(Node3 node, double y);

    /**
     * Updates a layout node property.
     */
    void setNodeWidth(Node3 node, double width);

    /**
     * Updates a layout node property.
     */
    void setNodeHeight(Node3 node, double height);

    /**
     * Updates a layout node property.
     */
    void setNodeMass(Node3 node, double mass);

    /**
     * Updates a layout node property.
     */
    void setNodeCharge(Node3 node, double charge);

    /**
     * Update all position fields at once.
     *
     * @param position the new position vector.
     */
    void setNodePosition(Node3 node, Vector2 position);

    /**
     * Updates a layout node property.
     */
    void setNodeCenter(Node3 node, double x, double y);

    void removeNode(Node3 node);

    /**
     * Maps an edge object to its layout edge in the given layouter.
     */
    LayoutEdge lookupEdge(ForceDirectedLayouter layouter, Object edge);

    /**
     * Maps a node object to its layout node in the given layouter.
     */
    LayoutNode lookupNode(ForceDirectedLayouter layouter, Object node);
}
