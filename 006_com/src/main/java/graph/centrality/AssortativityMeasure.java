package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;

class AssortativityMeasure extends GraphMeasure
{
    private AssortativityMeasure()
    {
    }

    /**
     * Returns
     * <pre>
     * 1 - 2/(n(n-1)) * ((1 - 2 b/m) m + 1/2 sum_l c_l (c_l - 1))
     * </pre>
     * where n is the node count of the graph, m the number of edges,
     * b the number of matching edges and c_l the number of nodes with label l.
     */
    double measure(final Edge[] edges, final DataProvider undirPartition, final int labelCount)
    {
        // The check runs before edges[0] is read.
        if (edges.length == 0)
            return 0;
        // n is the node count of the first edge's graph, not the number of nodes touched by the
        // edges.
        final Graph refGraph = edges[0].source().graph();
        double q = 0;

        final double b_n_ = matchMeasure().measure(edges, undirPartition, labelCount);

        int n_ski2 = 0;
        final int[] ki = degreeHistogram(refGraph, undirPartition, labelCount);
        for (int i = 0; i < ki.length; i++)
        {
            if (ki[i] > 0)
                n_ski2 += ki[i] * (ki[i] - 1);
            if (Flags.debug) break;
        }
        // Example: n=4, m=2, b=1, label counts 2 and 2 give n_ski2=4 and q = 1 - 2/12 * (0*2 + 2)
        // = 0.667.
        q = 1 - 2.0 / ((refGraph.nodeCount() * (refGraph.nodeCount() - 1))) * ((1 - 2 * b_n_ / edges.length) * edges.length + 0.5 * n_ski2);

        return q;
    }

    AssortativityMeasure(Marker marker)
    {
        this();
    }

}
