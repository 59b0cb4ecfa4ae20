package app.curve.segment;

import graph.transform.NumberUtil;
import java.util.Comparator;

/**
 * Orders chain entries by ascending position.
 */
class RankComparator implements Comparator
{
    private RankComparator(){}

    public int compare(Object o1, Object o2)
    {
        ChainEntry p1 = (ChainEntry)o1;
        ChainEntry p2 = (ChainEntry)o2;
        return NumberUtil.compare(p1.position,p2.position);
    }

    // Lets other classes of the package reach the private constructor.
    RankComparator(EdgeTargetComparator ignored)
    {
        this();
    }
}
