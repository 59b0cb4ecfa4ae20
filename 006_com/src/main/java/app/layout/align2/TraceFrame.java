package app.layout.align2;

/**
 * A call trace frame.
 * This class is used in {@link CompactionLayouter#propagateExtent(int, double[])}.
 */
final class TraceFrame {
    /**
     * The node.
     */
    final int node;
    /**
     * The program position.
     */
    byte state;
    /**
     * The current node.
     */
    int cursor;
    /**
     * The reference position.
     */
    double accumulated;
    /**
     * Whether no position has been assigned to the node yet.
     */
    boolean first;
    /**
     * The current node's predecessor.
     */
    int parent;
    /**
     * The predecessor's root.
     */
    int parentRoot;

    /**
     * Creates a new instance.
     *
     * @param aNode The node.
     */
    TraceFrame(int aNode) {
        node = aNode;
    }
}
