/*
 * Orders SpanSorter.Span objects by their value field using ListSorter.compare.
 */
package layout.hierarchic.constraints;

import core.util.ListSorter;

import java.util.Comparator;

class BmClosure3 implements Comparator {
    private final SpanSorter owner;

    BmClosure3(SpanSorter mainLayerer) {
        this.owner = mainLayerer;
    }

    public int compare(Object o1, Object o2) {
        return ListSorter.compare(((SpanSorter.Span) o1).value, ((SpanSorter.Span) o2).value);
    }
}
