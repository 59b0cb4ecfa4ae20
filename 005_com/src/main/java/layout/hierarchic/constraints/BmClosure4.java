/*
 * Orders nodes by a rank looked up in two steps: a node's index selects a node in the nodes array,
 * and that node's index selects the rank in indices.
 */
package layout.hierarchic.constraints;

import core.graph.Node2;
import core.util.ListSorter;

import java.util.Comparator;

class BmClosure4 implements Comparator {
    private final Node2[] nodes;
    private final int[] indices;
    private final SpanSorter owner;

    BmClosure4(SpanSorter mainLayerer, Node2[] nodes, int[] indices) {
        this.owner = mainLayerer;
        this.nodes = nodes;
        this.indices = indices;
    }

    public int compare(Object n1, Object n2) {
        // For example, if n1 has index 2 and nodes[2] has index 5, then n1 is ranked by
        // indices[5]; both arrays must cover every index that is reached.
        Node2 node1 = nodes[((Node2) n1).getIndex()];
        Node2 node2 = nodes[((Node2) n2).getIndex()];
        return ListSorter.compare(indices[node1.getIndex()], indices[node2.getIndex()]);
    }
}
