/*
 * Computes a cost for an edge between two nodes of a layering by combining four helper cost models
 * with the penalty settings. prepare copies the penalties into the helpers and prepares each one,
 * edgeCost queries them for each endpoint pair, and finish releases them. The helpers' settings
 * are refreshed only in prepare, so a penalty change fully applies from the next prepare on.
 * edgeCost returns the largest candidate cost, which a diagram-specific ExtraEdgeCost provider can
 * raise.
 */
package app.curve.segment;

import app.layout.Diagram;
import app.linked.Node3;

public class CostModel implements LayoutContext {

    private boolean strictMode;

    private boolean enabled;

    private double levelPenalty;

    private double gapPenalty;

    private double branchPenalty;

    private EdgeDistanceModel pairCost;

    private EdgeWeightCalculator spanCost;

    private OverlapCostCalculator neighbourCost;

    private TailCostCalculator tailCost;

    // Creates a CostModel with the default penalties.
    public CostModel() {
        // Default penalties are level 30, gap 15 and branch 20.
        levelPenalty = 30.0;
        gapPenalty = 15.0;
        branchPenalty = 20.0;
        enabled = true;
        pairCost = new EdgeDistanceModel();
        spanCost = new EdgeWeightCalculator();
        neighbourCost = new OverlapCostCalculator();
        tailCost = new TailCostCalculator();
    }

    // Initializes per-layering state before edge and node costs are consulted.
    public void prepare(Diagram diagram, SegmentView layout, ElementLookup lookup) {
        // The branch penalty becomes the pair model's node distance, the level penalty its base
        // distance and the gap penalty its minimum distance, all set before prepareLayering runs.
        pairCost.setNodeDistance(getBranchPenalty());
        pairCost.setBaseDistance(getLevelPenalty());
        pairCost.setMinimumDistance(getGapPenalty());
        pairCost.prepareLayering(diagram, layout, lookup);
        // The span weight is the larger of the branch and gap penalties; with the defaults,
        // max(20, 15) = 20.
        double weight = Math.max(getBranchPenalty(), getGapPenalty());
        spanCost.setWeight(weight);
        spanCost.prepare(diagram, layout, lookup);
        neighbourCost.prepare(diagram, layout, lookup);
        tailCost.prepare(diagram, layout, lookup);
    }

    // Releases per-layering state after layout work has completed.
    public void finish(Diagram diagram, SegmentView layout, ElementLookup lookup) {
        pairCost.finishLayering(diagram, layout, lookup);
        spanCost.release(diagram, layout, lookup);
        neighbourCost.finish(diagram, layout, lookup);
        tailCost.finish(diagram, layout, lookup);
    }

    // Returns whether this component is enabled.
    public boolean getEnabled() {
        return (enabled);
    }

    // Sets whether this component is enabled.
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Evaluates the total edge cost between two endpoints within the current layering.
    public double edgeCost(Diagram diagram, LayerInfo layerInfo, ElementLookup lookup, Node3 node1, Node3 node2) {
        // An edge with a missing endpoint costs exactly the branch penalty when the present
        // endpoint's NodeData kind is 15; otherwise the general computation runs with the null
        // endpoint passed on.
        if ((((node1 == null)) || ((node2 == null)))) {
            if (((node1 != null))) {
                if ((((lookup.getNodeInfo(node1).getKind()) == 15))) {
                    return (getBranchPenalty());
                }
            }

            if (((node2 != null))) {
                if ((((lookup.getNodeInfo(node2).getKind()) == 15))) {
                    return (getBranchPenalty());
                }
            }

        }
        // In strict mode, two endpoints whose metrics both exist but lie on different layers cost
        // 0, and no helper or provider is asked.
        if (((strictMode && !((node1 == null)) && !((node2 == null))))) {
            NodeData info1 = lookup.getNodeInfo(node1);
            NodeData info2 = lookup.getNodeInfo(node2);
            SortableItem metrics1 = info1.getMetrics();
            SortableItem metrics2 = info2.getMetrics();
            if ((((metrics1 != null)) && ((metrics2 != null)))) {

                if ((((metrics1.getLayer()) != (metrics2.getLayer())))) {
                    return (0.0);
                }
            }

        }
        double result = 0.0;
        if ((enabled)) {
            result = spanCost.getEdgeWeight(diagram, layerInfo, lookup, node1, node2);
        }

        // A span weight above the branch penalty is discarded. A discarded, non-positive or
        // Double.MAX_VALUE weight is replaced by the pair model's distance, as is the 0 left when
        // enabled is false.
        if ((result > getBranchPenalty())) {
            result = 0.0;
        }

        if ((((result == Double.MAX_VALUE)) || ((result <= 0.0)))) {
            result = pairCost.computeDistance(diagram, layerInfo, lookup, node1, node2);
        }

        // Overlap can only raise the total, because the max with result ignores a negative
        // overlap. Example: distance 15, overlap 5 and tail 12 give max(15, 20, 12) = 20, and a
        // provider cost of 30 would raise that to 30.
        double withOverlap = result + neighbourCost.computeOverlapCost(diagram, layerInfo, lookup, node1, node2);
        double cost = (Math.max(Math.max(result, withOverlap), tailCost.edgeCost(diagram, layerInfo, lookup, node1, node2)));
        ExtraEdgeCost provider = ExtraEdgeCost.forDiagram(diagram);
        if ((provider != null)) {
            double handlerCost = provider.costOf(diagram, lookup, node1, node2);
            cost = Math.max(cost, handlerCost);
        }

        return (cost);
    }

    // Returns the level penalty.
    public double getLevelPenalty() {
        return (levelPenalty);
    }

    // Sets the level penalty.
    public void setLevelPenalty(double levelPenalty) {
        this.levelPenalty = levelPenalty;
    }

    // Returns the gap penalty.
    public double getGapPenalty() {
        return (gapPenalty);
    }

    // Sets the gap penalty.
    public void setGapPenalty(double gapPenalty) {
        this.gapPenalty = gapPenalty;
    }

    // Returns the branch penalty.
    public double getBranchPenalty() {
        return (branchPenalty);
    }

    // Sets the branch penalty.
    public void setBranchPenalty(double branchPenalty) {
        this.branchPenalty = branchPenalty;
    }

    // Controls whether strict layer comparison is enabled.
    public void setStrictMode(boolean strict) {
        this.strictMode = strict;
    }

    // Returns a value indicating whether strict layer comparison is enabled.
    public boolean getStrictMode() {
        return (strictMode);
    }
}
