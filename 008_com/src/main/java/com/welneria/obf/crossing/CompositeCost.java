/*
 * Combines four component cost models into one cost for a pair of nodes. prepare must run before
 * cost. It copies this object's threshold, base cost and max slope into the distance model, sets
 * the turn model's limit, then prepares each component. refresh only forwards to the four models
 * and does not reapply those settings, so setter changes take effect at the next prepare. cost
 * takes a primary value from the turn or distance model, then returns the largest of that value,
 * that value plus slope, clearance and any graph penalty.
 */
package com.welneria.obf.crossing;

import com.welneria.obf.graph.base.Node2;
import com.welneria.labeling.placement.LayoutGraph;

public class CompositeCost implements CostModel {

    private SlopeCost slopeCost = new SlopeCost();

    private TurnCost turnCost = new TurnCost();

    private DistanceCost distanceCost = new DistanceCost();

    private ClearanceCost clearanceCost = new ClearanceCost();

    private double baseCost = 30d;

    private double maxSlope = 15d;

    private double threshold = 20d;

    private boolean weighting = true;

    private boolean strict;

    public void prepare(LayoutGraph layoutGraph, Layering p, NodeInfoMap nim) {
        distanceCost.setThreshold(getThreshold());
        distanceCost.setBaseCost(getBaseCost());
        distanceCost.setMaxSlope(getMaxSlope());
        distanceCost.prepare(layoutGraph, p, nim);

        // The turn limit is the larger of threshold and max slope; with the defaults 20 and 15 it
        // is 20.
        turnCost.setLimit(Math.max(getThreshold(), getMaxSlope()));
        turnCost.prepare(layoutGraph, p, nim);

        slopeCost.prepare(layoutGraph, p, nim);

        clearanceCost.prepare(layoutGraph, p, nim);
    }

    public void refresh(LayoutGraph layoutGraph, Layering p, NodeInfoMap nim) {
        distanceCost.refresh(layoutGraph, p, nim);
        turnCost.refresh(layoutGraph, p, nim);
        slopeCost.refresh(layoutGraph, p, nim);
        clearanceCost.refresh(layoutGraph, p, nim);
    }

    public boolean getWeighting() {
        return weighting;
    }

    public void setWeighting(boolean weighting) {
        this.weighting = weighting;
    }

    public double cost(LayoutGraph lg, Context context, NodeInfoMap nim,
            Node2 a, Node2 b) {

        // Only an open end whose present node is a hub returns early; other open ends fall
        // through, and the null node is passed on to every component model.
        if((a == null) || (b == null)) {
            // an open end at a hub costs exactly the threshold
            if((a != null)
                    && (nim.getInfo(a).getKind() == NodeInfo.KIND_HUB)) return getThreshold();

            if((b != null)
                    && (nim.getInfo(b).getKind() == NodeInfo.KIND_HUB)) return getThreshold();
        }

        // In strict mode, two nodes whose partitions both exist and carry different indexes cost
        // nothing; a missing partition on either side skips this test.
        if(strict && (a != null) && (b != null)) {
            NodeInfo aInfo = nim.getInfo(a);
            NodeInfo bInfo = nim.getInfo(b);
            Partition aPartition = aInfo.getCost();
            Partition bPartition = bInfo.getCost();
            if((aPartition != null) && (bPartition != null)) {
                if(aPartition.getIndex() != bPartition.getIndex()) {
                    return 0d;
                }
            }
        }

        double cost = 0d;
        if(weighting) {
            cost = turnCost.cost(lg, context, nim, a, b);
        }

        // A turn cost above the threshold is discarded, so with the default 20 a turn cost of 25
        // becomes 0 and the distance model decides instead; with weighting off the cost is still 0
        // here and distance is used.
        if(cost > getThreshold()) {
            cost = 0d;
        }

        // The distance model replaces any primary cost that is zero or negative.
        if((cost == Double.MAX_VALUE) || (cost <= 0.0)) {
            cost = distanceCost.cost(lg, context, nim, a, b);
        }

        double slope = slopeCost.cost(lg, context, nim, a, b);

        double clearance = clearanceCost.cost(lg, context, nim, a, b);

        // Example: primary 10, slope 4 and clearance 12 give max(10, 14, 12) = 14; a negative
        // slope cannot push the result below the primary cost.
        double max = Math.max(Math.max(cost, cost + slope), clearance);

        // When Penalty.of yields null, no penalty term enters the maximum.
        Penalty penalty = Penalty.of(lg);
        if(penalty != null) {
            max = Math.max(max, penalty.cost(lg, nim, a, b));
        }

        return max;
    }

    public double getBaseCost() {
        return baseCost;
    }

    public void setBaseCost(double baseCost) {
        this.baseCost = baseCost;
    }

    public double getMaxSlope() {
        return maxSlope;
    }

    public void setMaxSlope(double maxSlope) {
        this.maxSlope = maxSlope;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean getStrict() {
        return strict;
    }
}
