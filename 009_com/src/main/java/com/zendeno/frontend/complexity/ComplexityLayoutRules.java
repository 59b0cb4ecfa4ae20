/*
 * Contributes the complexity graph's three zoom actions (zoom in, zoom out, reset zoom) to a menu,
 * each at normal priority and in that order. The graph is fixed at construction, before
 * initialize() runs.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.stacktrace.InitializedMenu;

public class ComplexityLayoutRules extends InitializedMenu
{
    private ComplexityGraph graph;

    public ComplexityLayoutRules(ComplexityGraph graph) {
        this.graph = graph;
        initialize();
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        builder.add(graph.getZoomInAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.add(graph.getZoomOutAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.add(graph.getResetZoomAction(), MenuBuilder.PRIORITY_NORMAL);
    }
}
