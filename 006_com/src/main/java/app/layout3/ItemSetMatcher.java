/*
 * Accepts an object exactly when the stored set contains it; the result depends on set membership
 * alone.
 */
package app.layout3;

import graph.transform.ObjectFilter;
import java.util.Set;

class ItemSetMatcher implements ObjectFilter {
    private final Set items;
    private final MoveSelectionMode host;

    ItemSetMatcher(MoveSelectionMode host, Set items) {
        this.host = host;
        this.items = items;
    }

    public boolean accepts(Object object) {
        return items.contains(object);
    }
}
