/*
 * Orders Candidate objects by weight(), largest first: a heavier first argument gives -1, a
 * lighter one gives 1, and equal weights give 0.
 */
package app.curve.segment;

import java.util.Comparator;

final class CandidateComparator implements Comparator {

    // Orders candidates by descending weight.
    public int compare(Object o1, Object o2) {
        Candidate c1 = (Candidate)o1;
        Candidate c2 = (Candidate)o2;
        if ((c1.weight() > c2.weight())) {
            return -1;
        } else if ((c1.weight() < c2.weight())) {
            return 1;
        }
        return 0;
    }
}
