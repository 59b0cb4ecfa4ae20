/*
 * Compares two objects through the Candidates that an EdgeMap associates with them. They are
 * ordered first by sort key, descending, then, on a tie, by the probe keys' hash codes, also
 * descending.
 */
package geom.index;

import app.linked.EdgeMap;
import graph.transform.NumberUtil;
import graph.transform.SortKey;
import java.util.Comparator;

class TieBreakOrder implements SortKey, Comparator {

    private EdgeMap keyFunction;
    private DescendingOrder reverseOrder;

    private final Index context;

    public TieBreakOrder( Index context, EdgeMap keys) {
        this.context = context;
        this.keyFunction = keys;
        this.reverseOrder = new DescendingOrder(this.context);
    }

    public int compare(final Object o1, final Object o2) {
        if (o1 == o2) return 0;

        // Both lookups must yield Candidate objects, because DescendingOrder casts its arguments
        // to Candidate.
        int cmp = this.reverseOrder.compare(this.keyFunction.get(o1),
                                            this.keyFunction.get(o2));

        if (cmp != 0) return cmp;

        Candidate q1 = (Candidate)this.keyFunction.get(o1);
        Candidate q2 = (Candidate)this.keyFunction.get(o2);
        /* tie-break on the probe keys' hash codes, in reverse order */
        cmp = NumberUtil.compareInts(q2.probeKey.hashCode(),q1.probeKey.hashCode());

        // Equal hash codes still give 0, so two distinct objects can compare as equal.
        return cmp;
    }
}
