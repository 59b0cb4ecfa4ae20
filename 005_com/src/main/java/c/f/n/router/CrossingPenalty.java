/*
 * Charges a cost for crossings between the route edge being evaluated and the route edges already
 * stored at a visited node, scaled by the configured crossing cost. setUp reads the factor and
 * registers the stage as a listener only when the factor is positive, and tearDown and release
 * remove it under the same test. computePenalty sums crossing costs through sumCrossings, which
 * asks each stored route edge's crossings object for a result and gathers avoidances. route copies
 * the avoidances of a state's incoming route edge into that state's entries, which
 * findCrossingEntry then searches.
 */
package c.f.n.router;

import lib.graph.Chain;
import lib.graph.Edge;
import lib.graph.Link;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class CrossingPenalty extends PenaltyBase implements PenaltyStage {
    /**
     * Cost multiplier read in setUp; zero or a negative value disables the stage.
     */
    private double costFactor;

    protected void setUp(RoutingStep step) {
        super.setUp(step);
        costFactor = step.getSettings().getPenalties().getCrossingCost();
        // The listener is added only when enabled, so tearDown and release test the same flag to
        // remove exactly what was added.
        if (isEnabled()) {
            step.getListeners().add((PenaltyStage) this);
        }
    }

    protected void tearDown(RoutingStep step) {
        super.tearDown(step);
        if (isEnabled()) {
            getStep().getListeners().remove((PenaltyStage) this);
        }
    }

    protected void release(RoutingStep step) {
        super.release(step);
        if (isEnabled()) {
            getStep().getListeners().remove((PenaltyStage) this);
        }
    }

    private boolean isEnabled() {
        return costFactor > 0.0;
    }

    void applyCost(RouteState state, NodeData node, PathNode[] intervals, RouteEdge[] edges, double[] costs, double[] distances) {
        boolean doStep = RouteOptions.debug;
        // A disabled stage records a zero skipped cost instead of charging anything.
        if (!isEnabled()) {
            recordSkippedCost("crossing cost", 0.0, false);
            if (!doStep) {
                return;
            }
        }
        super.applyCost(state, node, intervals, edges, costs, distances);
    }

    /**
     * For a level-0 route edge between different nodes, crossings are first counted against the
     * candidate interval's span and then corrected by walking back through earlier states. Each
     * earlier edge's crossings under its old reference are subtracted and those under the new
     * reference added, until a state lacks a predecessor or route edge, or one non-level-0 edge
     * has been folded in. Any other route edge is scored directly between its end node spans.
     */
    protected double computePenalty(RouteState state, NodeData node, PathNode ex, RouteEdge routeEdge, double value) {
        boolean doStep = RouteOptions.debug;
        int penalty = 0;

        if (routeEdge != null && routeEdge.getLevel() == 0 && !routeEdge.getFrom().isSame(routeEdge.getTo())) {
            // re-evaluates the crossings of the preceding route edges against the new reference spans
            Span reference1 = routeEdge.getFrom().getSpan();
            // reference1 starts as the span of the edge's start node and reference2 as the span of
            // the candidate interval.
            Span reference2 = ex.toSpan();
            penalty += sumCrossings(state, routeEdge, reference2, reference2, false);

            boolean sameLevel = true;
            RouteEdge otherRouteEdge = state.getRouteEdge();
            RouteState otherState = state.getPrevious();

            do {
                if (!sameLevel || otherState == null || otherRouteEdge == null) {
                    // A negative balance counts as zero before it is multiplied by the cost
                    // factor.
                    double costs = Math.max(penalty, 0) * costFactor;
                    recordCost("crossing cost", costs, false);
                    return costs;
                }

                Span oldReference1 = reference1;
                Span oldReference2 = reference2;

                sameLevel = otherRouteEdge.getLevel() == 0;
                // An edge on another level ends the walk after this step, and both references
                // become the span of its start node so it is measured against one common span.
                if (!sameLevel) {
                    Span common = otherRouteEdge.getFrom().getSpan();
                    reference1 = common;
                    reference2 = common;
                }

                // Swaps the predecessor's crossings under the old reference for those under the
                // new one; e.g. penalty 2, minus 1, plus 3 gives 4, which with a factor of 0.5
                // costs 2.0.
                penalty = penalty
                        - sumCrossings(otherState, otherRouteEdge, reference1, oldReference1, false)
                        + sumCrossings(otherState, otherRouteEdge, reference2, oldReference2, false);

                otherState = otherState.getPrevious();
                otherRouteEdge = otherState == null ? null : otherState.getRouteEdge();

            } while (!doStep);

        }
        // Other route edges are measured between the spans of their two end nodes, and their
        // avoidances are kept on the edge for later updates.
        penalty = sumCrossings(state, routeEdge, routeEdge.getFrom().getSpan(), routeEdge.getTo().getSpan(), true);
        double costs = Math.max(penalty, 0) * costFactor;
        recordCost("crossing cost", costs, false);
        return costs;
    }

    /**
     * Adds up the crossing cost of routeEdge against every route edge stored at the visited node's
     * content; a null or empty chain gives 0. Edges that share an equal PathPair are counted once,
     * while edges without a pair are always counted. Avoidances are collected from each result and
     * replace routeEdge.avoidances only when storeAvoidances is set and at least one was found.
     */
    private int sumCrossings(RouteState visit, RouteEdge routeEdge, Span reference, Span oldReference, boolean storeAvoidances) {
        boolean skipEquals = RouteOptions.debug;
        int crossingCosts = 0;

        Chain checkNullHere = visit.getNode().getContent().getRouteEdges();
        if (checkNullHere == null || checkNullHere.isEmpty()) {
            return crossingCosts;
        }

        int segCount = checkNullHere.size();
        ArrayList avoidances = new ArrayList(segCount);
        HashSet samePaths = new HashSet();

        Link link = checkNullHere.firstLink();

        while (link != null) {
            RouteEdge otherRouteEdge = (RouteEdge) link.getValue();

            // Looks up the entry for this routing step's edge against the other edge in the
            // visit's entries, or null when none matches.
            Crossings.CrossingEntry entry = findCrossingEntry(
                    visit,
                    getStep().getEdge(),
                    otherRouteEdge.getEdge());

            Crossings.CrossingResult result = otherRouteEdge.getCrossings().compute(
                    routeEdge,
                    entry,
                    reference,
                    oldReference);

            PathPair path = otherRouteEdge.getPair();
            if (skipEquals) {
                return crossingCosts;
            }
            // HashSet.add returns false for a pair already seen, so a repeated pair adds no cost.
            if (path == null || samePaths.add(path)) {
                crossingCosts += result.getCost();
            }
            if (result.hasAvoidance()) {
                avoidances.add(result.getAvoidance());
            }

            link = link.next();
        }

        // store for later updates
        if (storeAvoidances && !avoidances.isEmpty()) {
            routeEdge.avoidances = avoidances;
        }

        return crossingCosts;
    }

    /**
     * Linear scan matching both edges by identity; returns the first match, or null when entries
     * is null, empty or has no match.
     */
    private Crossings.CrossingEntry findCrossingEntry(RouteState visit, Edge edge, Edge otherEdge) {
        boolean skipPred = RouteOptions.debug;
        List list = visit.entries;
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Crossings.CrossingEntry entry = (Crossings.CrossingEntry) list.get(i);
                if (entry.getEdge() == edge && entry.getOtherEdge() == otherEdge) {
                    return entry;
                }
                if (skipPred) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * On a nonzero control byte, gives the state the avoidances stored on its incoming route edge
     * as its entries; a state without a predecessor or route edge is left unchanged.
     */
    public void route(RouteState visit, RoutingStep step, byte control) {
        if (control != 0 && visit.getPrevious() != null && visit.getRouteEdge() != null) {
            visit.entries = visit.getRouteEdge().avoidances;
        }
    }

}
