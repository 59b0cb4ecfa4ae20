/*
 * A GraphEnabledAction subtype that adds no behaviour; its constructors pass the graph and both
 * flags straight through.
 */
package com.zendeno.frontend.ui.graph.text;

public class GraphStateAction extends GraphEnabledAction {
    public GraphStateAction(boolean selectable, boolean visible) {
        super(selectable, visible);
    }

    public GraphStateAction(GraphView graph, boolean selectable, boolean visible) {
        super(graph, selectable, visible);
    }
}
