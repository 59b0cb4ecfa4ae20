/*
 * Toolbar action tied to one ComplexityChart; firing it calls the chart's clearSelection2. It uses
 * the shared toolbar icon from IconLoader.
 */
package com.zendeno.frontend.fit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.complexity.ComplexityChart;

import java.awt.event.ActionEvent;

public class ClearSelectionAction extends ToolbarAction {
    private ComplexityChart graph;

    public ClearSelectionAction(ComplexityChart graph) {
        this.graph = graph;
        putValue(NAME, "Clear Selection");
        putValue(SHORT_DESCRIPTION, "Clear all selected points in the graph");
        putValue(SMALL_ICON, IconLoader.toolbarIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.clearSelection2();
    }
}
