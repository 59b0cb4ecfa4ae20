/*
 * Holds the two thread selections and the thread state read from a comparison's stored entries,
 * and turns a selection into the set of thread ids it covers in a snapshot. A selection value can
 * be all groups, one group matched by name, or one thread matched by name and, when it has one, by
 * group name. load must run first, because until then the selections are null and
 * findSelectedThreads would throw on them.
 */
package com.zendeno.frontend.view.diff;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.model2.ThreadHistoryEntry;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.threads.selector.ThreadGroupNode;
import com.zendeno.frontend.threads.selector.ThreadSelection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThreadSelector {
  private ThreadSelection firstSelection, secondSelection;
  private ThreadState threadStatus;

  public void load(Map cd) {
    firstSelection = (ThreadSelection) ComparisonPanel.lookupValue("firstThreadSelection", cd);
    // Without a stored second selection, both sides use the first one.
    secondSelection = (ThreadSelection) ComparisonPanel.lookupValueOrDefault("secondThreadSelection", cd, firstSelection);
    threadStatus = (ThreadState) ComparisonPanel.lookupValue("threadStatus", cd);
  }

  public ThreadSelection getFirstSelection() {
    return firstSelection;
  }

  public ThreadSelection getSecondSelection() {
    return secondSelection;
  }

  public ThreadState getThreadStatus() {
    return threadStatus;
  }

  public Set findSelectedThreads(int index, SnapshotLoader snapshot) {
    ThreadSelection selection = getSelection(index);
    Set threads = new HashSet();
    snapshot.loadThreads();
    Iterator it = snapshot.getDataStore().getThreadStats().iterator();
    while (it.hasNext()) {
      ThreadHistoryEntry historyEntry = (ThreadHistoryEntry) it.next();
      ThreadInfo2 thread = historyEntry.getThreadInfo();
      Object value = selection.getValue();

      // Identity check: only the ALL_GROUPS constant itself selects every thread.
      if (value == ThreadGroupNode.ALL_GROUPS) {
        threads.add(thread.getThreadId());
      } else if (value instanceof ThreadGroupNode) {
        ThreadGroupNode tg = (ThreadGroupNode) value;
        if (thread.getGroupName().equals(tg.getName())) {
          threads.add(thread.getThreadId());
        }
      } else if (value instanceof ThreadInfo2) {
        ThreadInfo2 ti2 = (ThreadInfo2) value;
        // A selected thread with no group name matches by thread name in any group. For example,
        // "worker-1" with no group picks up every thread of that name, and the set collapses
        // duplicate ids.
        if (ti2.getGroupName() == null || thread.getGroupName().equals(ti2.getGroupName())) {
          if (thread.getThreadName().equals(ti2.getThreadName())) {
            threads.add(thread.getThreadId());
          }
        }
      }
    }

    // An empty result is only reported on standard error, and the empty set is still returned. The
    // set is also empty when the selection value is of any other type.
    if (threads.isEmpty()) {
      System.err.println("Could not find selected threads in snapshot '" + snapshot.getFile().getPath() + "'");
    }
    return threads;
  }

  /**
   * 0 is the first side and 1 the second; other indices throw AssertionError.
   */
  private ThreadSelection getSelection(int index) {
    if (index == 0) {
      return firstSelection;
    } else if (index == 1) {
      return secondSelection;
    } else {
      throw new AssertionError(index);
    }
  }
}
