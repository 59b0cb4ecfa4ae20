/*
 * Lock graph for monitor dumps. applyData takes a LockSnapshot's monitor events on the Swing
 * thread under lock. When the set of waiter, owner and monitor triples changes, the graph is
 * marked dirty, and then the graph is rebuilt. After each rebuild, onLayoutFinished colors both
 * end nodes of each edge in the list from c.a.g.a with highlightColor.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.data.snapshot.DataSnapshot;
import com.zendeno.core.data.snapshot.LockSnapshot;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.monitors.MonitorMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurrentLockGraph extends BaseLockGraph {
    private final Set<LockEntryKey> waiters = new HashSet<>();

    public CurrentLockGraph(LockGraphTab tab) {
        super(tab);
        installPopupMenu(new LockGraphToolbar(this));
    }

    @Override
    public void applyData(DataSnapshot snapshot) {
        SwingUtils.runLater(() -> {
            synchronized (lock) {
                monitors = ((LockSnapshot) snapshot).getMonitorEvents();
                updateWaiters();
                rebuildGraph();
            }
        });
    }

    /**
     * An empty snapshot leaves waiters and dirty as they were. Otherwise a size mismatch or any
     * unknown key replaces the set. For example, with the same two waiters but a new owner for
     * one, that key no longer matches, so dirty is set.
     */
    private void updateWaiters() {
        if (!monitors.isEmpty()) {
            List<LockEntryKey> lockKeys = toLockKeys(monitors);
            if ((monitors.size() != waiters.size()) || !waiters.containsAll(lockKeys)) {
                dirty = true;
                waiters.clear();
                waiters.addAll(lockKeys);
            }
        }
    }

    private static List<LockEntryKey> toLockKeys(List<ProfileEvent> waiters2) {
        List<LockEntryKey> waits = new ArrayList<>(waiters2.size());
        for (ProfileEvent profileEvent : waiters2) {
            waits.add(new LockEntryKey(profileEvent));
        }
        return waits;
    }

    @Override
    protected String getTitle() {
        return MonitorMessages.getMessage("current.locking.graph.view.title");
    }

    @Override
    protected void onLayoutFinished() {
        // An empty list leaves every node's color as it was.
        c.c.h cycleEdgeList = c.a.g.a(graph, false);

        if (cycleEdgeList.size() > 0) {
            // two edges between the same pair of nodes are not highlighted
            if (cycleEdgeList.size() != 2 || cycleEdgeList.b().c() != cycleEdgeList.c()
                    .c() || cycleEdgeList.b().d() != cycleEdgeList.c().d()) {

                c.c.g ec = cycleEdgeList.a();
                while (ec.d()) {
                    c.c.f edge = ec.h();
                    graph.l(edge.c()).a(highlightColor);
                    graph.l(edge.d()).a(highlightColor);
                    ec.b();
                }
            }
        }
    }

    /**
     * Value key over one event's owner, waiter and monitor ids, used by updateWaiters. An owner id
     * of 0 is stored as is, so gaining or losing an owner changes the key.
     */
    static class LockEntryKey {
        private final long ownerId;
        private final long waiterId;
        private final int monitorId;

        public LockEntryKey(ProfileEvent monitor) {
            this.ownerId = monitor.getOwnerId();
            this.waiterId = monitor.getThreadId();
            this.monitorId = monitor.getMonitorId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LockEntryKey that = (LockEntryKey) o;
            if (ownerId != that.ownerId) return false;
            if (waiterId != that.waiterId) return false;
            if (monitorId != that.monitorId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Same fold as MonitorKey: each 64-bit id is xored with its upper half before the
            // 31-based mixing.
            int result = (int) (ownerId ^ (ownerId >>> 32));
            result = 31 * result + (int) (waiterId ^ (waiterId >>> 32));
            result = 31 * result + monitorId;
            return result;
        }
    }
}
