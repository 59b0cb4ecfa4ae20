package app.curve.segment;

import app.linked.Node3;

/**
 * Node paired with a direction flag and an index used for ordering.
 */
class NodeEntry
{
    Node3 node;
    boolean reversed;
    int index;

    private NodeEntry(Node3 node, boolean reversed, int index)
    {
        this.node = node;
        this.reversed = reversed;
        this.index = index;
    }

    // Lets other classes of the package reach the private constructor.
    NodeEntry(Node3 node, boolean reversed, int index, EdgeTargetComparator ignored)
    {
        this(node, reversed, index);
    }
}
