/*
 * A toggle action for a graph view that also carries two flags, selectable and visible. Both are
 * fixed at construction and only read afterwards; like its parent, the action starts disabled.
 */
package com.zendeno.frontend.ui.graph.text;

public class GraphEnabledAction extends GraphToggleAction {
    private boolean selectable;
    private boolean visible;

    public GraphEnabledAction(boolean selectable, boolean visible) {
        this.selectable = selectable;
        this.visible = visible;
    }

    public GraphEnabledAction(GraphView graph, boolean selectable, boolean visible) {
        super(graph);
        this.selectable = selectable;
        this.visible = visible;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public boolean isVisible() {
        return this.visible;
    }
}
