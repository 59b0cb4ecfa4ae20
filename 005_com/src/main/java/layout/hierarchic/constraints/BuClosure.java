/*
 * Orders two objects by the Comparable values the map holds for them.
 */
package layout.hierarchic.constraints;

import java.util.Comparator;
import java.util.Map;

class BuClosure implements Comparator {
    private final Map values;
    private final NodeOrdering owner;

    BuClosure(NodeOrdering nodeOrdering, Map values) {
        this.owner = nodeOrdering;
        this.values = values;
    }

    public int compare(Object a, Object b) {
        // Every compared object needs a non-null value in the map, or calling compareTo on the
        // null value throws.
        return ((Comparable) values.get(a)).compareTo((Comparable) values.get(b));
    }
}
