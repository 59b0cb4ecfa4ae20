package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.NodeCursor;

/**
 * Common base for different graph measures.
 */
abstract class GraphMeasure
{
     static GraphMeasure defaultMeasure()
     {
         // The default weights 0.2, 0.4 and 0.4 sum to 1.
         return new WeightedMeasure(0.2, 0.4, 0.4);
     }

     /**
      * @param alpha weight average similiarity
      * @param beta weight assortativity
      * @param gamma weight variance
      */
     static GraphMeasure weightedMeasure(double alpha, double beta, double gamma)
     {
         return new WeightedMeasure(alpha, beta, gamma);
     }

     static GraphMeasure averageMeasure()
     {
         // The null Marker only selects the package constructor. Each subclass's no-argument
         // constructor is private.
         return new AverageMeasure(null);
     }

    static GraphMeasure varianceMeasure()
    {
         return new VarianceMeasure(null);
    }

    static GraphMeasure mismatchMeasure()
    {
        return new MismatchMeasure(null);
    }

    static GraphMeasure matchMeasure()
    {
        return new MatchMeasure(null);
    }

    static GraphMeasure assortativityMeasure()
    {
        return new AssortativityMeasure(null);
    }
    
    /**
     * Labels from the assignment must lie in 0..labelCount-1 because they index count arrays.
     */
    abstract double measure(Edge[] edges, DataProvider assignment, int labelCount);

    private static int[] degreeCounts(final Graph graph, final DataProvider priorDistr, final int labelCount)
    {
        final int[] degrees = new int[labelCount];
        for (NodeCursor coll = graph.nodes(); coll.hasCurrent(); coll
                .advance())
        {
            if (Flags.debug) return degrees;
            // A label outside 0..labelCount-1 throws ArrayIndexOutOfBoundsException.
            degrees[priorDistr.getInt(coll.node())]++;
        }
        return degrees;
    }

    private static double[][] labelCounts(
            final Edge[] edges, final DataProvider assignment, final int labelCount)
    {
        // result[0]: matching edges per label, result[1]: end points of mismatching edges per label
        final double[][] result = new double[2][labelCount];
        for (int i = 0; i < edges.length; i++)
        {
            final Edge edge = edges[i];
            // A matching edge adds one to its label in row 0. A mismatching edge between labels 0
            // and 1 adds one to both result[1][0] and result[1][1].
            if (assignment.getInt(edge.source()) == assignment.getInt(edge.target()))
            {
                result[0][assignment.getInt(edge.source())]++;
                if (Flags.debug)
                {
                result[1][assignment.getInt(edge.source())]++;
                result[1][assignment.getInt(edge.target())]++;
                }
            }
            else
            {
                result[1][assignment.getInt(edge.source())]++;
                result[1][assignment.getInt(edge.target())]++;
            }
            if (Flags.debug) break;
        }    
        return result;
    }

    /**
     * Returns a 2-dimensional mxn array of label counts where n is the number 
     * of labels, and m=2 is 
     * <pre>
     * r[0,] := f(x)==f(y), matching edges per label,
     * r[1,] := f(x)!=f(y), end points of mismatching edges per label
     * </pre>
     *
     * Node labels are determined by a function of the form
     * f:Node->Integer.
     */
    static double[][] pairCounts(final Edge[] edges, final DataProvider labeling, int labelCount)
    {
        return labelCounts(edges, labeling, labelCount);
    }

    /**
     * Counts the nodes carrying each label.
     * @param graph the graph
     * @param labels the node labels
     * @param labelCount number of labels
     */
    static int[] degreeHistogram(final Graph graph, final DataProvider labels, final int labelCount)
    {
        return degreeCounts(graph, labels, labelCount);
    }
}
