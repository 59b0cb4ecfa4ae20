/*
 * Runnable that, holding the owner's lock, lays out the owner's graph from the given event and
 * interest sets only when the owner is dirty, then clears that mark. In either case it then hands
 * the graph to the canvas and updates its world rectangle, view point and view.
 */
package com.zendeno.frontend.locking;

import java.util.Set;

class HistoryUpdateTask implements Runnable
{
    final Set events;
    final Set interest;
    final MonitorGraph owner;

    HistoryUpdateTask(MonitorGraph owner, Set events, Set interest)
    {
        this.owner = owner;
        this.events = events;
        this.interest = interest;
    }

    public void run()
    {
        synchronized (owner.lock)
        {
            if (owner.isDirty())
            {
                owner.layoutGraph(owner.graph, events, interest);
                owner.dirty = false;
            }
            owner.canvas.setGraph(owner.graph);
            owner.canvas.updateWorldRect();
            owner.canvas.setViewPoint(20, 30);
            owner.canvas.updateView();
        }
    }
}
