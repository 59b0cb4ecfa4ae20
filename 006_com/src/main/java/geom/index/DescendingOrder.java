/*
 * Orders Candidate objects by sortKey, reversing the kernel's default comparator by swapping the
 * arguments. The same reference compares as 0 without a lookup.
 */
package geom.index;

import graph.transform.SortKey;
import java.util.Comparator;

class DescendingOrder implements SortKey, Comparator {

    Comparator delegate;

    private final Index context;

    DescendingOrder( Index context) {
        this.context = context;
        this.delegate = Index.kernelOf(this.context).defaultOrder();
    }

    public int compare(final Object o1, final Object o2) {
        if (o1 == o2) return 0;
        Candidate c1 = (Candidate) o1;
        Candidate c2 = (Candidate) o2;

        return this.delegate.compare(c2.sortKey, c1.sortKey);
    }
}
