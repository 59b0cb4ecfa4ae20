package com.zendeno.frontend.locking;

import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.frontend.FrontendUtil;

/**
 * Graph of monitors at one moment; marks nodes on a cycle with the blocked color.
 */
public class CurrentLockingGraph extends MonitorGraph {
    private boolean changed = false;

    public CurrentLockingGraph(LockingView profile) {
        super(profile);
        setActions(new ViewActions(this));
    }

    @Override
    public void processEvent(MonitorCollection message) {
        // Message processing is deferred so the graph is rebuilt off the response thread.
        FrontendUtil.invokeSafely(new ApplyMessageTask(this, message));
    }

    @Override
    protected String getGraphName() {
        return "Current locking graph";
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    protected void decorateGraph() {
        b.c.h edges = b.a.f.a(this.graph, false);

        if (edges.size() > 0) {
            // two edges with the same source and target do not count as a cycle
            if ((edges.size() == 2) && (edges.b().c() == edges.c().c()) && (edges.b().d() == edges.c().d()))
                return;
            // Once set, changed is never reset here.
            this.changed = true;
            b.c.g cursor = edges.a();
            while (cursor.d()) {
                b.c.f edge = cursor.h();
                b.j.qr source = this.graph.l(edge.c());
                source.a(this.blockedColor);
                b.j.qr target = this.graph.l(edge.d());
                target.a(this.blockedColor);

                cursor.b();
            }
        }
    }
}
