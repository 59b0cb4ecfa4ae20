/*
 * Orders NodeEntry objects ascending by their index field; an argument of any other type fails the
 * cast with a ClassCastException.
 */
package app.curve.segment;

import graph.transform.NumberUtil;
import java.util.Comparator;

class EntryIndexComparator implements Comparator
{
    private final SegmentSequencer owner;

    EntryIndexComparator(SegmentSequencer owner)
    {
        this.owner = owner;
    }

    public int compare(Object node1, Object node2)
    {
        int r1 = ((NodeEntry) node1).index;
        int r2 = ((NodeEntry) node2).index;
        return NumberUtil.compare(r1, r2);
    }
}
