/*
 * Keeps the lock graph in step with full monitor dumps. handleUpdate moves onto the event thread,
 * swaps in the dump's monitor list under the shared lock and rebuilds the graph. Before the
 * rebuild, the set of (owner, thread, monitor) triples is compared with the previous dump, so a
 * layout pass is requested when the waiter set changed as well as when the base class creates new
 * elements. After each build, nodes taken from the edges that one graph routine returns are
 * recolored with highlightColor.
 */
package com.zendeno.frontend.lockgraph;

import a.c.f;
import a.c.g;
import a.c.h;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.events.data.MonitorDumpEvent;
import com.zendeno.core.events.data.MonitorEvent;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.monitors.MonitorMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurrentLockingGraphView extends AbstractLockGraphView {
  /**
   * Triples from the last dump that changed; kept across dumps and replaced only when a different
   * set arrives.
   */
  private final Set<CurrentLockingGraphView.LockWaiter> waiters = new HashSet();

  public CurrentLockingGraphView(AbstractLockGraphPanel panel) {
    super(panel);
    this.setContextMenu(new LockGraphActions(this));
  }

  @Override
  public void handleUpdate(MonitorEvent event) {
    EdtRunner.runOnEdt(() -> {
      // Taking the same lock as rebuildGraph and the deferred layout task keeps the monitor list
      // and the caches consistent between them.
      synchronized (this.lock) {
        // The cast assumes only MonitorDumpEvent reaches this view, which holds because the panel
        // subscribes for that type.
        this.monitors = ((MonitorDumpEvent) event).getMonitors();
        this.updateWaiters();
        this.rebuildGraph();
      }
    });
  }

  private void updateWaiters() {
    // An empty dump leaves waiters and needsRefresh untouched, but rebuildGraph still runs with
    // the empty list.
    if (!this.monitors.isEmpty()) {
      List<CurrentLockingGraphView.LockWaiter> currentWaiters = toLockWaiters(this.monitors);
      // Example: with previous waiters {A,B} and a new dump [A,C], the sizes match but C is
      // missing, so needsRefresh is set and the set becomes {A,C}; receiving [A,B] again would
      // leave the flag as it is.
      if (this.monitors.size() != this.waiters.size() || !this.waiters.containsAll(currentWaiters)) {
        this.needsRefresh = true;
        this.waiters.clear();
        this.waiters.addAll(currentWaiters);
      }

    }
  }

  private static List<CurrentLockingGraphView.LockWaiter> toLockWaiters(List<ProfileEvent> monitors) {
    List<CurrentLockingGraphView.LockWaiter> result = new ArrayList<>(monitors.size());

    for (ProfileEvent monitor : monitors) {
      result.add(new CurrentLockingGraphView.LockWaiter(monitor));
    }

    return result;
  }

  @Override
  protected String getTitle() {
    return MonitorMessages.getMessage("current.locking.graph.view.title");
  }

  @Override
  protected void onGraphBuilt() {
    h cycleEdges = a.a.g.a(this.graph, false);
    // A result of exactly two edges is the only non-empty case that can be skipped; one edge or
    // three or more are always colored.
    if (!cycleEdges.isEmpty()) {
      // two edges between the same pair of nodes are not highlighted
      if (cycleEdges.size() != 2 || cycleEdges.b().c() != cycleEdges.c().c() || cycleEdges.b().d() != cycleEdges.c().d()) {
        g edgeCursor = cycleEdges.a();

        while (edgeCursor.d()) {
          f edge = edgeCursor.h();
          this.graph.l(edge.c()).a(highlightColor);
          this.graph.l(edge.d()).a(highlightColor);
          edgeCursor.b();
        }

      }
    }
  }

  static class LockWaiter {
    /**
     * Equality and hashing cover all three ids, so the same thread waiting on the same monitor
     * under a different owner counts as a new waiter.
     */
    private final long owningThreadId;
    private final long threadId;
    private final int monitorId;

    public LockWaiter(ProfileEvent monitor) {
      this.owningThreadId = monitor.getOwnerThreadId();
      this.threadId = monitor.getThreadId();
      this.monitorId = monitor.getMonitorId();
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      } else if (other != null && this.getClass() == other.getClass()) {
        CurrentLockingGraphView.LockWaiter waiter = (CurrentLockingGraphView.LockWaiter) other;
        if (this.owningThreadId != waiter.owningThreadId) {
          return false;
        } else if (this.threadId != waiter.threadId) {
          return false;
        } else {
          return this.monitorId == waiter.monitorId;
        }
      } else {
        return false;
      }
    }

    /**
     * Combines the three ids with the usual 31 multiplier, consistent with equals.
     */
    @Override
    public int hashCode() {
      int result = (new Long(this.owningThreadId)).hashCode();
      result = 31 * result + (new Long(this.threadId)).hashCode();
      result = 31 * result + this.monitorId;
      return result;
    }
  }
}
