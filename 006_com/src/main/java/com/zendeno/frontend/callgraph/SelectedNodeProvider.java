/*
 * Supplies the add-nodes dialog's table with the thread status shown in the graph panel's
 * selection panel.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.ThreadState;

class SelectedNodeProvider implements NodeSelectionSource {

    final CallGraphView2 view;

    SelectedNodeProvider(CallGraphView2 view) {
        super();
        this.view = view;
    }

    @Override
    public ThreadState getThreadStatus() {
        CallGraphView graph = view.graphPanel;
        return graph.getSelectionPanel().getStatus();
    }
}
