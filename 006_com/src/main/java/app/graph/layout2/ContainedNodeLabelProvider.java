package app.graph.layout2;

import layout.force.LayoutDataProvider;
import graph.transform.ValueMapper;

import java.util.HashSet;

/**
 * Provides the given label to each node in the given node set.
 */
class ContainedNodeLabelProvider extends ValueMapper {
    private final HashSet nodes;
    private final LayoutDataProvider label;
    private final LayoutEngine layout;

    ContainedNodeLabelProvider(LayoutEngine layout, HashSet nodes, LayoutDataProvider label) {
        this.layout = layout;
        this.nodes = nodes;
        this.label = label;
    }

    public Object map(Object key) {
        // Membership follows HashSet equality. Nodes outside the set get no label.
        return nodes.contains(key) ? label : null;
    }
}
