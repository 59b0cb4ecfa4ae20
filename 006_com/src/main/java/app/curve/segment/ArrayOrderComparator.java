package app.curve.segment;

import app.linked.Node3;
import graph.transform.NumberUtil;
import java.util.Comparator;

class ArrayOrderComparator implements Comparator {

    private final CrossingReducer owner;

    private final int[] keys;

    // Creates a ArrayOrderComparator over the given key array.
    ArrayOrderComparator(CrossingReducer owner, int[] keys) {
        this.owner = owner;
        this.keys = keys;
    }

    // Implements Comparator.compare for descending array-order ranking.
    public int compare(Object obj1, Object obj2) {
        Node3 node1 = (Node3)obj1;
        Node3 node2 = (Node3)obj2;
        // Arguments are swapped, so larger keys sort first; keys must have an entry for every
        // compared node's index.
        return (NumberUtil.compare(keys[node2.index()], keys[node1.index()]));
    }
}
