/*
 * Shows the current monitor entries as a graph. Each reply replaces the event list and rebuilds
 * the graph on the event thread. afterRebuild then inspects the graph and colors nodes with
 * owningColor, setting the flag that isChanged reports.
 */
package com.zendeno.frontend.history;

import com.welneria.obf.A.A.A;
import com.welneria.obf.A.A.Z;
import com.zendeno.core.comm.payload.MonitorReply;
import com.zendeno.frontend.FrontendApplication;

public class CurrentLockingGraphComponent extends MonitorGraphView {

    /**
     * Once set, this flag stays true: nothing in this class sets it back to false.
     */
    private boolean changed = false;

    /**
     * Create a current locking graph.
     *
     * @param view the view owning this graph
     */
    public CurrentLockingGraphComponent(MonitorGraphPage view) {
        super(view);
        setRenderer(new CurrentGraphRenderer(this));
    }

    @Override
    public void update(final MonitorReply reply) {
        // The new entries are assigned and the graph rebuilt together, under lock and on the event
        // thread, so code that holds the same lock sees both or neither.
        FrontendApplication.runOnEventThread(new Runnable() {
            public void run() {
                synchronized(lock) {
                    events = reply.getEntries();
                    rebuild();
                }
            }
        });
    }

    @Override
    protected String getGraphTitle() {
        return "Current locking graph";
    }

    public boolean isChanged() {
        return changed;
    }


    /**
     * Check for deadlocks and color nodes accordingly.
     */
    @Override
    protected void afterRebuild() {
        A a = com.welneria.obf.A.F.I.A(graph, false);
        if (a.size() > 0) {
            // A result of exactly two items whose w() and u() values match pairwise returns early:
            // no nodes are colored and changed keeps its value.
            if (a.size() == 2 && a.ȉ().w() == a.Ȉ().w() && a.ȉ().u() == a.Ȉ().u())
                return;
            changed = true;
            Z i = a.Ȋ();
            while (i.C()) {
                com.welneria.obf.A.A.H h = i.K();
                graph.Ʃ(h.w()).I(owningColor);
                graph.Ʃ(h.u()).I(owningColor);
                i.B();
            }
        }
    }
}
