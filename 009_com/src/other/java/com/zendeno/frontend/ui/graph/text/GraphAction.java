/*
 * Base for button actions that work on a graph view; the view is given at construction or set
 * later through setGraph.
 */
package com.zendeno.frontend.ui.graph.text;

import com.welneria.framework.gui.ButtonSpec;

public abstract class GraphAction extends ButtonSpec {
    protected GraphView graph;

    public GraphAction(GraphView graph) {
        this.graph = graph;
    }

    public GraphAction() {
    }

    public void setGraph(GraphView graph) {
        this.graph = graph;
    }
}
