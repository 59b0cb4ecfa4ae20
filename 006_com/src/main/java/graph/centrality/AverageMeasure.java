package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;

class AverageMeasure extends GraphMeasure
{
    private AverageMeasure()
    {
    }

    /**
     * Computes the share of edges whose end nodes carry the same label.
     */
    double measure(final Edge[] edges, final DataProvider labels, final int labelCount)
    {
        // Empty input returns 0, avoiding a division by zero. For example, 3 matching edges out of
        // 4 give 0.75.
        if (edges.length == 0)
            return 0;
        return matchMeasure().measure(edges, labels, labelCount) / edges.length;
    }

    AverageMeasure(Marker marker)
    {
        this();
    }
}
