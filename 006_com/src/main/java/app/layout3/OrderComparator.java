/*
 * Compares two chain nodes by their start field using NumberUtil. Both arguments must be ChainNode
 * instances, or the cast throws ClassCastException.
 */
package app.layout3;

import graph.transform.NumberUtil;
import java.util.Comparator;

// Sort by start value
class OrderComparator implements Comparator {
    private final EditHandler layout;

    OrderComparator(EditHandler layout) {
        this.layout = layout;
    }

    public int compare(Object o1, Object o2) {
        ChainNode e1 = (ChainNode) o1,
                e2 = (ChainNode) o2;

        return NumberUtil.compare(e1.start, e2.start);
    }
}
