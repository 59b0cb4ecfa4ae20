/*
 * Compares edges by the rank the owning Ranker holds for each edge's target node, so rank changes
 * on the owner affect later comparisons.
 */
package app.curve.segment;

import app.linked.Edge;
import graph.transform.NumberUtil;

import java.util.Comparator;

class EdgeComparator implements Comparator {
    private final Ranker owner;

    EdgeComparator(Ranker owner) {
        this.owner = owner;
    }

    // orders edges by the rank of their target node
    public int compare(Object a, Object b) {
        // Both arguments must be Edge instances, or the cast throws ClassCastException.
        return NumberUtil.compare(
                (int) owner.ranks[((Edge)a).target().index()],
                (int) owner.ranks[((Edge)b).target().index()]);
    }
}
