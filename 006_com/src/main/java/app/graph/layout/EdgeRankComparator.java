/*
 * Orders edges ascending by the int that the ranker's rank map, reached through
 * FilteredTree.ranksOf, holds for each edge.
 */
package app.graph.layout;

import app.linked.Edge;

import java.util.Comparator;

class EdgeRankComparator implements Comparator {

    private final FilteredTree ranker;

    EdgeRankComparator(FilteredTree ranker) {
        this.ranker = ranker;
    }

    /**
     * Both arguments must be Edge instances, since anything else fails the cast.
     */
    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        int r1 = FilteredTree.ranksOf(ranker).getInt(e1);
        int r2 = FilteredTree.ranksOf(ranker).getInt(e2);
        return r1 > r2 ? 1 : r1 < r2 ? -1 : 0;
    }
}
