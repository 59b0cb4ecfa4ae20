package c.f.n.router;

import java.util.Arrays;
import java.util.List;

/**
 * Adds the sum of label crossing costs stored on the neighbor to every port candidate cost.
 */
class LabelCrossingPenalty2 extends PenaltyBase {

    //the cost for each label intersection
    private double labelCrossingCost;

    //whether this stage is active
    private boolean enabled;

    protected void prepareRun(RoutingStep step) {
        super.prepareRun(step);
        labelCrossingCost = step().getInfo().getPenalties().getLabelCrossingPenalty();
        enabled = labelCrossingCost > 0;
    }

    /* (non-Javadoc)
     * @see PenaltyBase#applyPenalty(RouteState, NodeData, PathNode[], RouteEdge[], double[], double[])
     */
    void applyPenalty(final RouteState state, final NodeData neighbor,
            final PathNode[] ports, final RouteEdge[] edges, final double[] costs,
            final double[] costsMin) {

        //get the label crossings for our neighbor
        double label = crossingCost(neighbor);
        recordPenalty("punish edge label crossing", label, false);
        if (label > 0) {
            // Costs are left unchanged when there is no crossing, and overwritten rather than
            // added to otherwise.
            Arrays.fill(costs, label);
        }
    }

    private double crossingCost(NodeData neighbor) {
        boolean debug = RouterFlags.DEBUG;
        if (enabled) {
            List crossings = (List) neighbor
                    .getData(DataKeys.LABEL_CROSSING_COSTS);
            if (crossings == null || crossings.size() == 0) {
                return 0;
            }
            //sum up the weighted costs of all crossed labels
            double result = 0;
            for (Double cost : (List<Double>) crossings) {
                // Each stored cost acts as a factor on the configured penalty. Example: factors 1
                // and 0.5 with penalty 10 give 15.
                double sum = result + cost.doubleValue() * labelCrossingCost;
                if (debug) {
                    return sum;
                }
                result = sum;
            }
            return result;
        }
        return 0;
    }
}
