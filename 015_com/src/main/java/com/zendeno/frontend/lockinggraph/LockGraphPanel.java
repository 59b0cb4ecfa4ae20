/*
 * Shows the current locking graph built from thread-dump data. Each update is deferred through
 * EditorUiUtils.runLater and, while holding the shared lock, replaces the inherited monitors list.
 * It then compares the new events against the last stored set of (owner, waiting, monitor) keys to
 * decide whether to set the dirty flag, and rebuilds the graph through MonitorGraphBase. After
 * each build, onGraphBuilt paints the endpoints of the edges returned from d.a.g.a with
 * CYCLE_NODE_COLOR.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.core.snapshot.ThreadDumpData;
import com.zendeno.core.snapshot.AbstractItemData;
import com.zendeno.core.model.ProfileEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockGraphPanel extends MonitorGraphBase {
    /**
     * Keys of the events seen in the last snapshot that changed the graph; detectChanges replaces
     * the whole set whenever it differs.
     */
    private final Set<LockGraphPanel.LockEdgeKey> lockEdgeKeys = new HashSet();

    public LockGraphPanel(MonitorPanelBase namedComponent) {
        super(namedComponent);
        this.installToolbar(new GraphToolbar(this));
    }

    @Override
    public void updateData(final AbstractItemData data) {
        // The work is deferred and then runs under the same lock that scheduleRefresh takes, so a
        // rebuild never interleaves with a pending layout pass; any data object that is not a
        // ThreadDumpData fails the cast here.
        EditorUiUtils.runLater(new Runnable() {
            public void run() {
                synchronized (lock) {
                    LockGraphPanel.this.monitors = ((ThreadDumpData) data).getItems();
                    LockGraphPanel.this.detectChanges();
                    LockGraphPanel.this.rebuildGraph();
                }

            }
        });
    }

    // marks the graph dirty when the set of lock edges has changed
    private void detectChanges() {
        // An empty snapshot leaves both the stored keys and the dirty flag untouched, although
        // rebuildGraph still runs with the empty list.
        if (!this.monitors.isEmpty()) {
            List<LockGraphPanel.LockEdgeKey> keys = toEdgeKeys(this.monitors);
            // The size check catches events that were dropped, and containsAll catches new or
            // changed ones; for example, 3 stored keys and 3 new events with one different owner
            // fail containsAll and mark the graph dirty.
            if (this.monitors.size() != this.lockEdgeKeys.size() || !this.lockEdgeKeys.containsAll(keys)) {
                this.dirty = true;
                this.lockEdgeKeys.clear();
                this.lockEdgeKeys.addAll(keys);
            }
        }
    }

    private static List<LockEdgeKey> toEdgeKeys(List<ProfileEvent> monitors) {
        List<LockGraphPanel.LockEdgeKey> retval = new ArrayList(monitors.size());

        for (ProfileEvent monitor : monitors) {
            retval.add(new LockGraphPanel.LockEdgeKey(monitor));
        }

        return retval;
    }

    @Override
    protected String getTitle() {
        return "Current locking graph";
    }

    @Override
    protected void onGraphBuilt() {
        // highlight the nodes of a deadlock cycle
        d.c.h graphStructure = d.a.g.a(this.graph, false);
        // An empty result leaves every node in the colors it was given when created.
        if (graphStructure.size() > 0) {
            // A result with exactly two entries whose c() and d() values match pairwise returns
            // early, so nothing is colored in that case.
            if (graphStructure.size() == 2 && graphStructure.b().c() == graphStructure.c().c() && graphStructure.b().d() == graphStructure.c().d()) {
                return;
            }

            d.c.g edgeIt = graphStructure.a();

            // Both endpoints of each returned edge are recolored; a node shared by two such edges
            // is simply painted twice.
            while (edgeIt.d()) {
                d.c.f edge = edgeIt.h();
                this.graph.l(edge.c()).a(CYCLE_NODE_COLOR);
                this.graph.l(edge.d()).a(CYCLE_NODE_COLOR);
                edgeIt.b();
            }
        }

    }

    /**
     * Value key for one event, compared by owning thread, waiting thread and monitor id, so two
     * events with equal ids count as the same graph edge.
     */
    static class LockEdgeKey {
        private final long ownerObjectId;
        private final long waitingObjectId;
        private final int monitorId;

        public LockEdgeKey(ProfileEvent monitor) {
            this.ownerObjectId = monitor.getOwningThreadId();
            this.waitingObjectId = monitor.getWaitingThreadId();
            // The cast keeps only the low 32 bits of the monitor id, so ids that differ only above
            // bit 31 give equal keys.
            this.monitorId = (int) monitor.getMonitorId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                LockGraphPanel.LockEdgeKey that = (LockGraphPanel.LockEdgeKey) o;
                if (this.ownerObjectId != that.ownerObjectId) {
                    return false;
                } else if (this.waitingObjectId != that.waitingObjectId) {
                    return false;
                } else {
                    return this.monitorId == that.monitorId;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Each long is folded to an int by XORing its high and low halves, then combined with
            // multiplier 31; for owner 5, waiter 7 and monitor 3 this gives 5, then 31*5+7=162,
            // then 31*162+3=5025.
            int result = (int) (this.ownerObjectId ^ this.ownerObjectId >>> 32);
            result = 31 * result + (int) (this.waitingObjectId ^ this.waitingObjectId >>> 32);
            result = 31 * result + this.monitorId;
            return result;
        }
    }
}
