/*
 * Orders edges by the key of the datum the owner's nodeData holds at each edge's target index,
 * rather than at the edge's own index.
 */
package layout.hierarchic.constraints;

import core.graph.Edge;
import core.util.ListSorter;

import java.util.Comparator;

class BmClosure2 implements Comparator {
    private final SpanSorter owner;

    BmClosure2(SpanSorter mainLayerer) {
        this.owner = mainLayerer;
    }

    public int compare(Object e1, Object e2) {
        return ListSorter.compare(owner.nodeData.getDatum((((Edge) e1).getTargetIndex())).getKey(),
                owner.nodeData.getDatum((((Edge) e2).getTargetIndex())).getKey());
    }
}
