/*
 * Orders two keys by the natural order of the values they map to in positions; the first key's
 * value must be Comparable.
 */
package app.curve.segment;

import java.util.Comparator;
import java.util.Map;

class MapValueComparator implements Comparator
{
    private final Map positions;
    private final SequenceLayouter layouter;

    MapValueComparator(SequenceLayouter layouter, Map positions)
    {
        this.layouter = layouter;
        this.positions = positions;
    }

    public int compare(Object o1, Object o2)
    {
        return ((Comparable)positions.get(o1)).compareTo(positions.get(o2));
    }
}
