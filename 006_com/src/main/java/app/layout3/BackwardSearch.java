package app.layout3;

import app.tree.GraphEditorHelper;
import app.linked.Node3;

/**
* A depth-first, task-driven search that starts at the root node of the
* editor hierarchy and continues with the root's successors. It is used
* for forward iteration in delegating mode.
*/
class BackwardSearch extends SearchBase
{
    /** Top-level node. */
    private final Node3 start;


    BackwardSearch(Graph g, GraphEditorHelper h, int filterMask) // package visible
    {
        super(g, h, filterMask);
        start = helper.rootOf(g);
    }


    void push()
    {
        // Only the start task is pushed; on its first run it adds the neighbor task and the root's
        // link task.
        tasks.add(new BackwardStartTask(this));
    }


    /**
     * Gives the task classes access to the private root node.
     */
    static Node3 startNode(final BackwardSearch outer)
    {
        return outer.start;
    }
}
