package app.graph.layout2;

import app.linked.DataProvider;
import graph.transform.ValueMapper;

/**
 * Maps all non fixed nodes to the label "nonfixed"
 * and all other nodes to null.
 */
class NonFixedLabelProvider extends ValueMapper {
    private final DataProvider fixedNodes;
    private final LayoutEngine layout;

    NonFixedLabelProvider (LayoutEngine layout, DataProvider fixedNodes) {
        this.layout = layout;
        this.fixedNodes = fixedNodes;
    }

    public Object map(Object key) {
        // Fixed nodes get no label, so all non-fixed nodes share the one label. fixedNodes must
        // not be null.
        return !fixedNodes.accepts(key) ? "nonfixed": null;
    }
}
