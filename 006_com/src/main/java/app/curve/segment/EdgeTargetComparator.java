/*
 * Orders edges ascending by the position that the owner's lookup records for each edge's target
 * node; the lookup is fetched from the owner again on each comparison.
 */
package app.curve.segment;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

class EdgeTargetComparator implements Comparator
{
    private final SegmentSequencer owner;

    EdgeTargetComparator(SegmentSequencer owner)
    {
        this.owner = owner;
    }

    public int compare(Object edge1, Object edge2)
    {
        int r1 = SegmentSequencer.getLookup(owner).getInfo(((Edge) edge1).target()).getPosition();
        int r2 = SegmentSequencer.getLookup(owner).getInfo(((Edge) edge2).target()).getPosition();
        return NumberUtil.compare(r1, r2);
    }
}
