package app.layout3;

import app.tree.GraphEditorHelper;

/**
* A task-driven search over the editor hierarchy, used for reverse iteration
* when neighbors are included and delegation is off.
*/
class NodeSearch extends SearchBase
{
    NodeSearch(Graph g, GraphEditorHelper h, int filterMask) // package visible
    {
        super(g, h, filterMask);
    }


    void push()
    {
        // The search starts from a single FeatureCursor task.
        tasks.add(new FeatureCursor(this));
    }
}
