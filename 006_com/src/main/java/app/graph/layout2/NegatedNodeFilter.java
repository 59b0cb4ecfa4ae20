package app.graph.layout2;

import app.linked.DataProvider;
import graph.transform.ValueMapper;

/**
 * Accepts exactly those nodes that are not
 * treated as fixed nodes.
 *  
 */
class NegatedNodeFilter extends ValueMapper {
    private final DataProvider fixedNodes;
    private final LayoutEngine layout;

    NegatedNodeFilter(LayoutEngine layout, DataProvider fixedNodes) {
        this.layout = layout;
        this.fixedNodes = fixedNodes;
    }

    public boolean accepts(Object obj) {
        // Exact complement of fixedNodes, which must not be null.
        return !fixedNodes.accepts(obj);
    }
}
