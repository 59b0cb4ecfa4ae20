/*
 * Opens the graph view for selected objects and chooses between its own key and a notice key based
 * on the graph model's state.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.Icon;

public class GraphAction extends HeapAction {
    public GraphAction(ProfileViewPanel heap) {
        super(heap, "graph");
        putValue("Name", "Graph");
        putValue(SHORT_DESCRIPTION, "Show a graph of selected objects");
        putValue(SMALL_ICON, GRAPH_ICON);
    }

    @Override
    protected String getViewKey() {
        // An empty graph model yields the graph key; otherwise the fixed key graphNotice, without
        // a name prefix, is used.
        if (getHeap().getGraphView().getGraphModel().isEmpty()) {
            return super.getViewKey();
        }
        return "graphNotice";
    }

    private static final Icon GRAPH_ICON = GuiHelper.loadIcon("heap_data_16.png");
}
