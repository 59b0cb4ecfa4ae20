/*
 * Lets an object through only when the given set contains it, so set membership alone decides what
 * passes.
 */
package app.layout3;

import graph.transform.ObjectFilter;
import java.util.Set;

class ItemSetFilter implements ObjectFilter {
    private final Set items;
    private final MoveSelectionMode host;

    ItemSetFilter(MoveSelectionMode host, Set items) {
        this.host = host;
        this.items = items;
    }

    public boolean accepts(Object object) {
        return items.contains(object);
    }
}
