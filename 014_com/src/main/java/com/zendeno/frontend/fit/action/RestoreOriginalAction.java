/*
 * Toolbar action tied to one ComplexityChart; firing it calls the chart's invalidateCache. It uses
 * the shared toolbar icon from IconLoader.
 */
package com.zendeno.frontend.fit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.complexity.ComplexityChart;

import java.awt.event.ActionEvent;

public class RestoreOriginalAction extends ToolbarAction {
    private ComplexityChart graph;

    public RestoreOriginalAction(ComplexityChart graph) {
        this.graph = graph;
        putValue(NAME, "Restore Original Data");
        putValue(SHORT_DESCRIPTION, "Restore the original data of the graph");
        putValue(SMALL_ICON, IconLoader.toolbarIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.invalidateCache();
    }
}
