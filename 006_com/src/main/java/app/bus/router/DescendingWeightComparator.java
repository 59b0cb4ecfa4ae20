/*
 * Orders LayoutNode objects by weight, heaviest first; equal weights compare as 0, and any other
 * element type fails the cast.
 */
package app.bus.router;

import java.util.Comparator;

class DescendingWeightComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        LayoutNode q = (LayoutNode)o1;
        LayoutNode r = (LayoutNode)o2;

        if(q.weight < r.weight)
            return 1;

        if(q.weight > r.weight)
            return -1;
        return 0;
    }
}
