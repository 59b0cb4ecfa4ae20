package app.layout3;

import app.tree.GraphEditorHelper;
import app.linked.Node3;

/**
* A depth-first, task-driven search that starts at the root node of the
* editor hierarchy and continues with the root's predecessors. It is used
* for reverse iteration in delegating mode.
*/
class ForwardSearch extends SearchBase
{
    /** Top-level node. */
    private final Node3 start;


    ForwardSearch(Graph g, GraphEditorHelper h, int filterMask) // package visible
    {
        super(g, h, filterMask);
        start = helper.rootOf(g);
    }


    void push()
    {
        // Only the start task is pushed; on its first run it adds the root's link task and the
        // neighbor task.
        tasks.add(new ForwardStartTask(this));
    }


    /**
     * Gives the task classes access to the private root node.
     */
    static Node3 startNode(final ForwardSearch outer)
    {
        return outer.start;
    }
}
