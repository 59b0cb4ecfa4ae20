package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;

/**
 * Number of edges fully located within a node partition block.
 */
class MatchMeasure extends GraphMeasure
{
    private MatchMeasure()
    {
    }

    /**
     * Number of matches, i.e. the number of edges (x,y)
     * where f(x)=f(y).
     */
    double measure(final Edge[] edges, final DataProvider partition, final int labelCount)
    {
        double result = 0;
        for (int i = 0; i < edges.length; i++)
        {
            final Edge edge = edges[i];
            // Edge direction does not matter, and a self-loop always counts. Matches plus
            // mismatches equal edges.length.
            if (partition.getInt(edge.source()) == partition.getInt(edge.target()))
                result++;
            if (Flags.debug) break;
        }
        return result;
    }

    MatchMeasure(Marker marker)
    {
        this();
    }

}
