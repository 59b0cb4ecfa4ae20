/*
 * Orders edges by the key of the datum the owner's nodeData holds at each edge's own index,
 * reading nodeData on every call.
 */
package layout.hierarchic.constraints;

import core.graph.Edge;
import core.util.ListSorter;

import java.util.Comparator;

class BmClosure implements Comparator {
    private final SpanSorter owner;

    BmClosure(SpanSorter mainLayerer) {
        this.owner = mainLayerer;
    }

    public int compare(Object e1, Object e2) {
        return ListSorter.compare(owner.nodeData.getDatum((((Edge) e1).getIndex())).getKey(),
                owner.nodeData.getDatum((((Edge) e2).getIndex())).getKey());
    }
}
