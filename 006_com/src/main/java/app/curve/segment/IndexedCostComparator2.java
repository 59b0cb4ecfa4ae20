/*
 * Orders edges by NumberUtil.compare of the owner's positions for their source nodes; the
 * positions array is fetched from CrossingReducer.getPositions on each comparison and each entry
 * is converted to int.
 */
package app.curve.segment;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

class IndexedCostComparator2 implements Comparator {

    private final CrossingReducer owner;

    IndexedCostComparator2(CrossingReducer owner) {
        this.owner = owner;
    }

    // Orders edges by the position of their source node.
    public int compare(Object obj1, Object obj2) {
        int pos1 = (int) CrossingReducer.getPositions(owner)[((Edge)obj1).getSource().index()];
        int pos2 = (int) CrossingReducer.getPositions(owner)[((Edge)obj2).getSource().index()];
        return (NumberUtil.compare(pos1, pos2));
    }
}
