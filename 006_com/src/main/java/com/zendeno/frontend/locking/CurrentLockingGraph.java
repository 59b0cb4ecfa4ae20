/*
 * Shows the live locking graph. Each monitor message is handed to ApplyMessageTask through
 * FrontendUtil.invokeSafely, which swaps the monitor list and rebuilds the graph. After every
 * rebuild, onGraphRebuilt looks for a cycle, paints each node on it in the blocked colour and sets
 * the changed flag.
 */
package com.zendeno.frontend.locking;

import app.algo.Paths;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.frontend.FrontendUtil;

public class CurrentLockingGraph extends MonitorGraph {
    private boolean changed = false;

    public CurrentLockingGraph(LockingView profile) {
        super(profile);
        installPopupMenu(new ViewActions(this));
    }

    @Override
    public void updateMonitors(MonitorCollection message) {
        FrontendUtil.invokeSafely(new ApplyMessageTask(this, message));
    }

    @Override
    protected String getTitle() {
        return "Current locking graph";
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    protected void onGraphRebuilt() {
        EdgeList edges = Paths.findCycle(this.graph, false);

        if (edges.size() > 0) {
            // two edges with the same source and target do not count as a cycle
            if ((edges.size() == 2) && (edges.firstEdge().source() == edges.lastEdge().source()) && (edges.firstEdge().target() == edges.lastEdge().target()))
                return;
            // Nothing in this class resets the flag, so isChanged reports whether any counted
            // cycle has been found since construction.
            this.changed = true;
            EdgeCursor cursor = edges.cursor();
            // Both endpoints of each cycle edge are coloured, so a node shared by two consecutive
            // edges is painted twice with the same colour.
            while (cursor.hasCurrent()) {
                Edge edge = cursor.edge();
                app.layout3.NodeRealizer source = this.graph.getNodeRealizer(edge.source());
                source.setFillColor(this.blockedColor);
                app.layout3.NodeRealizer target = this.graph.getNodeRealizer(edge.target());
                target.setFillColor(this.blockedColor);

                cursor.advance();
            }
        }
    }
}
