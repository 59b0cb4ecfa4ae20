/*
 * Combines three label-agreement scores into one weighted sum: alpha times the share of matching
 * edges, beta times the assortativity term and gamma times the variance term, each from its own
 * measure object.
 */
package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;

class WeightedMeasure extends GraphMeasure
{
    private final double alpha;
    private final double beta;
    private final double gamma;
    private final AverageMeasure simterm;
    private final AssortativityMeasure assterm;
    private final VarianceMeasure varterm;
    
    WeightedMeasure(final double alpha, final double beta, final double gamma)
    {
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
        simterm = new AverageMeasure(null);
        assterm = new AssortativityMeasure(null);
        varterm = new VarianceMeasure(null);
    }

    /**
     * @param edges the edge list 
     * @param labels node labels
     * @param labelCount number of labels
     */
    double measure(final Edge[] edges, final DataProvider labels, final int labelCount)
    {
        // Example with weights 0.2, 0.4, 0.4 and terms 0.5, 0.1, 0.2: 0.1 + 0.04 + 0.08 = 0.22.
        // Empty edges give terms 0, 0, -0.5, so -0.5 gamma.
        return alpha * simterm.measure(edges, labels, labelCount) + beta * assterm.measure(edges, labels, labelCount)
                + gamma * varterm.measure(edges, labels, labelCount);
    }
}
