package app.curve.segment;

import graph.transform.NumberUtil;
import java.util.Comparator;

/**
 * Orders chain entries by descending weight, because the arguments are swapped.
 */
class ValueComparator implements Comparator
{
    private ValueComparator(){}

    public int compare(Object o1, Object o2)
    {
        ChainEntry p1 = (ChainEntry)o1;
        ChainEntry p2 = (ChainEntry)o2;
        // Swapping p2 and p1 makes heavier entries sort first.
        return NumberUtil.compare(p2.weight,p1.weight);
    }

    // Lets other classes of the package reach the private constructor.
    ValueComparator(EdgeTargetComparator ignored)
    {
        this();
    }
}
