/*
 * Keeps removed nodes and edges of one graph in two growable arrays and hands them back out before
 * asking the graph to create new ones. Obtain calls pop the most recently released element and
 * reinsert it through the same graph, so each pooled element must belong to the graph given to the
 * constructor.
 */
package app.bus.router;

/**
 * Recycles removed nodes and edges of a graph instead of creating new ones.
 */
class GraphElementPool
{
    public app.linked.Node3 obtainNode()
    {
        if (nodeCount == 0)
            return factory.createNode();
        else {
            app.linked.Node3 result = nodePool[--nodeCount];
            factory.reinsertNode(result);
            return result;
        }
    }
    
    /**
     * Incident edges are released first, so the node leaves the graph with no edges and those
     * edges go into the edge pool.
     */
    public void releaseNode(app.linked.Node3 node)
    {
        while (node.inDegree() > 0) releaseEdge(node.firstInEdge());
        while (node.outDegree() > 0) releaseEdge(node.firstOutEdge());
        factory.removeNode(node);
        // A full array doubles; with the initial 200 slots, releasing a 201st node grows it to
        // 400.
        if (nodeCount >= nodePool.length) {
            app.linked.Node3[] temp = new app.linked.Node3[2 * nodeCount];
            System.arraycopy(nodePool, 0, temp, 0, nodePool.length);
            nodePool = temp;
        }
        nodePool[nodeCount++] = node;
    }
    
    app.linked.Node3 nodePool[];
    int nodeCount;
    app.linked.Edge edgePool[];
    int edgeCount;
    private app.linked.Graph factory;
    
    public GraphElementPool(app.linked.Graph aFactory)
    {
        factory = aFactory;
        edgePool = new app.linked.Edge[200];
        edgeCount = 0;
        nodePool = new app.linked.Node3[200];
        nodeCount = 0;
    }
    
    public app.linked.Edge obtainEdge(app.linked.Node3 source, app.linked.Node3 target)
    {
        if (edgeCount == 0)
            return factory.createEdge(source, target);
        else {
            app.linked.Edge result = edgePool[--edgeCount];
            // A recycled edge keeps its old ends until changeEdge points it at the new source and
            // target, before it is put back into the graph.
            factory.changeEdge(result, source, target);
            factory.reinsertEdge(result);
            return result;
        }
    }
    
    public void releaseEdge(app.linked.Edge edge)
    {
        factory.removeEdge(edge);
        if (edgeCount >= edgePool.length) {
            app.linked.Edge[] temp = new app.linked.Edge[2 * edgeCount];
            System.arraycopy(edgePool, 0, temp, 0, edgePool.length);
            edgePool = temp;
        }
        edgePool[edgeCount++] = edge;
    }
}
