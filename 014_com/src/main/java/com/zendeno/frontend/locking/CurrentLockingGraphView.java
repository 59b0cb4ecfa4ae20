/*
 * Shows current lock relations as a graph. Each profiling result replaces the displayed monitor
 * entries off the calling thread, under the inherited lockObject. The entries are reduced to
 * LockEdgeKey values, and the inherited dirty flag is raised only when those keys differ from the
 * ones last drawn.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.comm.data.CurrentMonitorData;
import com.zendeno.core.comm.data.ProfilingResult;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.IconLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurrentLockingGraphView extends LockingGraphViewBase
{
    /**
     * Keys of the entries last drawn, compared against each new batch to decide whether the graph
     * must be rebuilt.
     */
    private final Set<LockEdgeKey> lockEdges = new HashSet<>();

    public CurrentLockingGraphView(MonitorBase view)
    {
        super(view);

        addConfigurator(new ToolbarConfigurator(this));
    }

    @Override
    public void onProfilingData(ProfilingResult result)
    {
        // The cast fails with ClassCastException for any result that is not CurrentMonitorData.
        // Replacing currentEvents, comparing keys and redrawing happen together under lockObject,
        // so the three steps are never interleaved with another holder of that lock.
        IconLoader.runAsync(() -> {
            synchronized (lockObject) {
                CurrentMonitorData data = (CurrentMonitorData) result;

                currentEvents = data.getMonitorEntries();
                refreshLockEdges();
                refreshDisplay();
            }
        });
    }

    private void refreshLockEdges()
    {
        // An empty batch leaves both lockEdges and the dirty flag unchanged.
        if (currentEvents.isEmpty())
            return;

        List<LockEdgeKey> newLockEdges = toLockEdgeKeys(currentEvents);
        // For example, old keys {A, B} and new entries A, C have equal sizes, but C is missing, so
        // the stored set is replaced and a rebuild is flagged.
        if (currentEvents.size() != lockEdges.size() || !lockEdges.containsAll(newLockEdges)) {
            dirty = true;

            lockEdges.clear();
            lockEdges.addAll(newLockEdges);
        }
    }

    private static List<LockEdgeKey> toLockEdgeKeys(List<MonitorEntry> list)
    {
        List<LockEdgeKey> keys = new ArrayList<>(list.size());

        for (MonitorEntry entry : list) {
            keys.add(new LockEdgeKey(entry));
        }
        return keys;
    }

    @Override
    protected String getTitle()
    {
        return "Current locking graph";
    }

    @Override
    protected void markLockNodes()
    {
        d.c.h selection = d.a.g.a(graph, false);
        if (selection.size() > 0) {
            if (selection.size() == 2 && selection.b().c() == selection.c().c() && selection.b().d() == selection.c().d())
                return;

            d.c.g ei = selection.a();
            while (ei.d()) {
                d.c.f edge = ei.h();
                graph.l(edge.c()).a(highlightStyle);
                graph.l(edge.d()).a(highlightStyle);
                ei.b();
            }
        }
    }

    static class LockEdgeKey
    {
        private final long threadId;
        private final long monitorId;
        private final int lockCount;

        /**
         * Takes the entry's owning thread id, waiting thread id and monitor id, in that order, so
         * two entries that agree on all three values are equal.
         */
        public LockEdgeKey(MonitorEntry entry)
        {
            super();

            this.threadId = entry.getOwningThreadId();
            this.monitorId = entry.getWaitingThreadId();
            this.lockCount = entry.getMonitorId();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            final LockEdgeKey other = (LockEdgeKey) obj;
            if (threadId != other.threadId) return false;
            if (monitorId != other.monitorId) return false;
            if (lockCount != other.lockCount) return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            // Folds each long by xoring its high and low halves before the usual multiply by 31.
            // For example, threadId 2^32+5 becomes (2^32+5)^1 = 2^32+4, which truncates to 4.
            final int prime = 31;
            int result = 0;
            result = prime * result + (int) (threadId ^ (threadId >>> 32));
            result = prime * result + (int) (monitorId ^ (monitorId >>> 32));
            result = prime * result + lockCount;
            return result;
        }
    }
}
