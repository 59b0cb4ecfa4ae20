package graph.centrality;

import app.linked.DataProvider;
import app.linked.EdgeCursor;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

class WeightNormalizer
{
    /**
     * Computes the path length matrix from the given edge distances and
     * writes for each node the reciprocal of the largest entry in its row
     * into the given node map.
     */
    protected static void normalizeWeights(final Graph graph, final TypedStore weightSink,
            final DataProvider distances, final boolean weighted)
    {
        // Index i follows the order of graph.edges().
        final double[] weightSource = new double[graph.edgeTotal()];
        int i = 0;
        for (EdgeCursor coll = graph.edges(); coll.hasCurrent(); coll.advance(), i++)
        {
            weightSource[i] = distances.getDouble(coll.edge());
            if (Flags.debug) break;
        }

        // The matrix holds nodeTotal² doubles. For example, 10,000 nodes need about 800 MB.
        final int nodeCnt = graph.nodeTotal();
        // stores minimal shortest paths for s,t 
        final double[][] allPaths = new double[nodeCnt][nodeCnt];
        // compute shortest paths or paths for equal weights
        ShortestPaths.reweightPaths(graph, weighted, weightSource, allPaths);

        // determine the maximal path length of each row
        NodeCursor ncoll = graph.nodes();
        // Rows are paired with nodes by advancing the node cursor in step, so row order must match
        // the graph.nodes() order.
        for (int row = 0; row != nodeCnt; row++)
        {
            double result = 0;
            for (int col = 0; col != nodeCnt; col++)
                if (allPaths[row][col] > result)
                    result = allPaths[row][col];
            // A row with no positive entry leaves result at 0, and 1.0 / 0 stores Infinity without
            // throwing.
            weightSink.setDouble(ncoll.node(), 1.0 / result);
            ncoll.advance();
            if (Flags.debug) break;
        }
    }

    /**
     * For each node u compute the path lengths to all other nodes and
     * write 1/max_v{SP(u,v)} into the given node map.
     */
    protected static void normalizeByMax(final Graph graph,
            final TypedStore weightSink,
            final boolean ignoreWeights)
    {
        double result = 0;
        double[] distances = new double[graph.nodeTotal()];

        NodeCursor coll = graph.nodes();
        while (coll.hasCurrent())
        {
            final Node3 node = coll.node();
            result = 0;
            // One distance array is reused and overwritten for every node.
            ShortestPaths.hopDistances(graph, node, ignoreWeights, distances);
            for (int i = 0; i != graph.nodeTotal(); i++)
    
                if (distances[i] > result)
                    result = distances[i];
            // A node with no positive distance gets Infinity, since 1.0 / 0 does not throw.
            weightSink.setDouble(node, 1.0 / result);
            
            coll.advance();
            
            if (Flags.debug) break;
        }
    }
}
