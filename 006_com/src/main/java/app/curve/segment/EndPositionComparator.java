/*
 * Orders EdgePortData objects ascending by the x coordinate of their target point, which for a
 * reversed entry is the edge's source point in the graph.
 */
package app.curve.segment;

import graph.transform.NumberUtil;
import java.util.Comparator;

class EndPositionComparator implements Comparator
{
    private final SegmentSequencer owner;

    EndPositionComparator(SegmentSequencer owner)
    {
        this.owner = owner;
    }

    public int compare(Object obj1, Object obj2)
    {
        EdgePortData e1 = (EdgePortData)obj1;
        EdgePortData e2 = (EdgePortData)obj2;

        final double offset1 = e1.getTargetPoint().x;
        final double offset2 = e2.getTargetPoint().x;
        return NumberUtil.compare(offset1, offset2);
    }
}
