/*
 * Orders Candidate objects by their sortKey using the default comparator supplied by the Index's
 * kernel. Two references to the same candidate compare as 0 without consulting the comparator.
 */
package geom.index;

import graph.transform.SortKey;
import java.util.Comparator;

class AscendingOrder implements SortKey, Comparator {

    Comparator delegate;

    private final Index context;

    AscendingOrder( Index context) {
        this.context = context;
        this.delegate = Index.kernelOf(this.context).defaultOrder();
    }

    public int compare(final Object o1, final Object o2) {
        if (o1 == o2) return 0;
        Candidate c1 = (Candidate) o1;
        Candidate c2 = (Candidate) o2;

        return this.delegate.compare(c1.sortKey, c2.sortKey);
    }
}
