package layout.force;

/**
 * Computes a force value for a node.
 */
interface ForceModel {
    /**
     * Computes the value for the current node of the given layout state.
     */
    double computeForce(LayoutState layoutState, LayoutContext layoutContext);
}
