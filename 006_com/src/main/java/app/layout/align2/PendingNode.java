package app.layout.align2;

/**
 * A pending node.
 * This class is used in {@link CompactionLayouter#propagateUpward(int, double[])}.
 */
class PendingNode {
    /**
     * The node.
     */
    final int node;
    /**
     * The current cursor position.
     */
    int current;

    /**
     * Creates a new instance.
     *
     * @param aNode The node.
     */
    PendingNode(int aNode) {
        node = aNode;
        current = node;
    }
}
