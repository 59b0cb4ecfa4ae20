package app.graph.layout2;

import app.linked.DataProvider;
import app.linked.TypedStore;
import graph.transform.ValueMapper;

/**
 * Answers queries for dummy nodes with the provider for their
 * original edge and all other queries with the default provider.
 */
class AdjacentEdgeFilter extends ValueMapper {
    private final TypedStore nodeMap;
    private final DataProvider p;
    private final DataProvider defaultProvider;
    private final EdgeBendSpacer owner;

    AdjacentEdgeFilter(
        EdgeBendSpacer owner, 
        TypedStore nodeMap, 
        DataProvider p,
        DataProvider defaultProvider) {
        this.owner = owner;
        this.nodeMap = nodeMap;
        this.p = p;
        this.defaultProvider = defaultProvider;
    }

    public boolean accepts(Object key) {
        // Dummy nodes map to their original edge, and p is queried with that edge.
        Object obj = nodeMap.getObject(key);
        if (obj != null) {
            // Without a target-key provider, every dummy node is rejected.
            return p != null ? p.accepts(obj) : false;
        }
        // All other keys go to the provider that was there before, or are rejected if there was
        // none.
        return defaultProvider != null && defaultProvider.accepts(key);
    }
}
