/*
 * A background thread that loads the view's current response into the graph panel with the given
 * grouping, thread key and thread state. It then applies the view settings and hands the final UI
 * step to GraphBuildCallback.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.frontend.FrontendUtil;

class GraphBuildThread extends Thread {

    final CallGraphView2 view;
    final GroupingType source;
    final Object key;
    final ThreadState node;
    final CallGraphNode[] nodes;

    GraphBuildThread(final CallGraphView2 view, final GroupingType source, final Object key, final ThreadState node, final CallGraphNode[] nodes) {
        super();
        this.view = view;
        this.source = source;
        this.key = key;
        this.node = node;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        // Reads view.response, so that field must be set before the thread starts, as both callers
        // of buildGraph ensure.
        view.graphPanel.loadData(view.response, source, key, node);
        //apply the current view settings to the graph
        view.syncGraphOptions();

        //enable actions and show graph
        FrontendUtil.invokeSafely(new GraphBuildCallback(this));
    }
}
