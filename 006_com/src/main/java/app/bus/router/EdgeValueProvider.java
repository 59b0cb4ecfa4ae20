/*
 * Edge data provider that wraps, for each edge, the owner's evaluateEdge result (called with true)
 * in a BooleanData created with byte 0.
 */
package app.bus.router;

import app.layout.BooleanData;
import app.linked.Edge;
import graph.transform.ValueMapper;

class EdgeValueProvider extends ValueMapper {
    private final FixedGroupingState owner;

    EdgeValueProvider(final FixedGroupingState owner) {
        this.owner = owner;
    }

    public Object get(final Object element) {
        return BooleanData.create((byte) 0,
                owner.evaluateEdge((Edge) element, true));
    }
}
