/*
 * Edge filter that accepts an edge only when the group map's boolean for its source node is false.
 * Any key that is not an Edge is rejected.
 */
package app.graph.layout2;

import app.linked.Edge;
import app.linked.TypedStore;
import graph.transform.ValueMapper;

/**
 * Only accepts edges whose source is not marked in the group map.
 */
class NonGroupEdgeFilter extends ValueMapper {
    private final TypedStore groupMap;
    private final LayoutEngine layout;

    NonGroupEdgeFilter(LayoutEngine layout, TypedStore groupMap) {
        this.layout = layout;
        this.groupMap = groupMap;
    }

    public boolean accepts(Object obj) {
        if (obj instanceof Edge) {
            final Edge data = (Edge) obj;
            return !groupMap.getBoolean(data.source());
        }
        return false;
    }
}
