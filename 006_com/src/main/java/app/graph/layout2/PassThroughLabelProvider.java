package app.graph.layout2;

import graph.transform.ValueMapper;

/**
 * Provides a node label with each node (it's the node itself).
 */
class PassThroughLabelProvider extends ValueMapper {
    private final OrganicLayouter layout;

    PassThroughLabelProvider (OrganicLayouter layout) {
        this.layout = layout;
    }

    public Object map(Object key) {
        // Each node is its own label, so no two nodes share a label.
        return key;
    }
}
