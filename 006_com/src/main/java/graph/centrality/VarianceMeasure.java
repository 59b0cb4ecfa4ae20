package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;

class VarianceMeasure extends GraphMeasure
{
    private VarianceMeasure()
    {
    }

    /**
     * Sums over all labels the share of matching edges minus the squared
     * share of edge end points carrying the label.
     * Returns -0.5 for an empty edge list.
     */
    double measure(final Edge[] edges, final DataProvider partition, final int labelCount)
    {
        // Empty input returns -0.5 before any division by edges.length.
        if (edges.length == 0)
            return -0.5;
        // accumulates the overall variances and similarities 
        double result = 0;
        // similarity and mismatch counts for each node label
        final double[][] pairFreqs = pairCounts(edges, partition, labelCount);
        for (int i = 0; i < labelCount; i++)
        {
            final double equal = pairFreqs[0][i];
            result += equal / edges.length;
            final double nodeFreq = pairFreqs[0][i] + pairFreqs[1][i];
            // Example: a single edge with both ends labelled 0 gives equal=1 and nodeFreq=1, so
            // the result is 1/1 - 1/4 = 0.75.
            result -= nodeFreq * nodeFreq / (4.0 * edges.length * edges.length);
            if (Flags.debug) break;
        }
        return result;
    }

    VarianceMeasure(Marker marker)
    {
        this();
    }

}
