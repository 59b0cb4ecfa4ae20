package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;

/**
 * Number of partition-crossing edges.
 */
class MismatchMeasure extends GraphMeasure
{
    private MismatchMeasure()
    {
    }

    /**
     * Number of label mismatches, i.e. the number of edges (x,y)
     * where f(x)!=f(y).
     */
    double measure(final Edge[] edges, final DataProvider partition, final int labelCount)
    {
        double result = 0;
        for (int i = 0; i < edges.length; i++)
        {
            final Edge edge = edges[i];
            // Edge direction does not matter. A self-loop always matches, so mismatches plus
            // matches equal edges.length.
            if (partition.getInt(edge.source()) != partition.getInt(edge.target()))
                result++;
            if (Flags.debug) break;
        }
        return result;
    }

    MismatchMeasure(Marker marker)
    {
        this();
    }

}
