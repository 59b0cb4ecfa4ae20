/*
 * Compares two nodes by the layer index the LayoutGraph reports for each; FamilyTreeArranger uses
 * it to order all nodes when reverse order is set.
 */
package app.layout.family;

import app.layout.LayoutGraph;
import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

class PositionComparator implements Comparator {
    private final FamilyTreeArranger owner;
    private LayoutGraph graph;

    PositionComparator(FamilyTreeArranger ledger, LayoutGraph graph) {
        this.owner = ledger;
        this.graph = graph;
    }

    public int compare(Object o1, Object o2) {
        return NumberUtil.compare(graph.getLayer((Node3) o1), graph.getLayer((Node3) o2));
    }
}
