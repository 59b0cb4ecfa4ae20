/*
 * Holds the thread choices for the two sides of a comparison and turns a choice into the set of
 * matching threads in a snapshot. initSelections must run first: it reads the first selection, a
 * second selection that falls back to the first, and the thread scope from the comparison options;
 * until then all three fields are null. selectedThreads then loads the snapshot's threads and
 * filters them against the selection for the requested side.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.d.b.thread.ThreadGroup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThreadSelection {
    private com.zendeno.frontend.ui.display.thread.ThreadSelection firstSelection;
    private com.zendeno.frontend.ui.display.thread.ThreadSelection secondSelection;
    private CallTreeScope threadStatus;

    public void initSelections(Map<String, ComparisonEntry> data) {
        firstSelection = (com.zendeno.frontend.ui.display.thread.ThreadSelection)AbstractComparisonView.
                getOption("firstThreadSelection",
                          data);

        // Without its own stored value, the second side reuses the first side's selection object.
        secondSelection = (com.zendeno.frontend.ui.display.thread.ThreadSelection)AbstractComparisonView.
                getOptionOrDefault("secondThreadSelection",
                                   data,
                                   firstSelection);

        threadStatus = (CallTreeScope)AbstractComparisonView.
                getOption("threadStatus",
                          data);
    }

    public com.zendeno.frontend.ui.display.thread.ThreadSelection getFirstSelection() {
        return firstSelection;
    }

    public com.zendeno.frontend.ui.display.thread.ThreadSelection getSecondSelection() {
        return secondSelection;
    }

    public CallTreeScope getThreadStatus() {
        return threadStatus;
    }

    public Set<ThreadRecord> selectedThreads(int side, Snapshot sourceSnapshot) {
        final com.zendeno.frontend.ui.display.thread.ThreadSelection selection = selectionFor(side);

        final Set<ThreadRecord> threads = new HashSet<>();
        // Threads are loaded before the store's records are read.
        sourceSnapshot.loadThreads();
        final Iterator<ObjectRecord> nodes = sourceSnapshot.getStore().getRecords().iterator();

        while (nodes.hasNext()) {
            final ThreadRecord thread = nodes.next().getRecord();

            final Object value = selection.getValue();

            // The all-threads group, compared by identity, matches every thread. Another group
            // matches threads with the same group name. A thread record matches by thread name and
            // also by group when it has one. Any other value matches nothing.
            if (value == ThreadGroup.ALL_THREADS) {
                threads.add(thread);
            } else if (value instanceof ThreadGroup) {
                final ThreadGroup threadGroup = (ThreadGroup)value;

                if (thread.getGroupName().equals(threadGroup.getName())) {
                    threads.add(thread);
                }
            } else if (value instanceof ThreadRecord) {
                final ThreadRecord threadRecord = (ThreadRecord)value;

                final String groupName = threadRecord.getGroupName();

                if ((groupName == null || thread.getGroupName().equals(groupName)) &&
                        thread.getThreadName().equals(threadRecord.getThreadName())) {
                    threads.add(thread);
                }
            }
        }

        // An empty result is reported on standard error but still returned rather than treated as
        // a failure.
        if (threads.isEmpty()) {
            System.err.println("Could not find selected threads in snapshot '" + sourceSnapshot.getFile().getPath() + "'");
        }

        return threads;
    }

    private com.zendeno.frontend.ui.display.thread.ThreadSelection selectionFor(int side) {
        if (side == 0) {
            return firstSelection;
        } else if (side == 1) {
            return secondSelection;
        } else {
            throw new AssertionError(side);
        }
    }

    public boolean isRunningOnly(boolean filter) {
        // True only when filtering is requested and the scope is RUNNING.
        return filter && threadStatus == CallTreeScope.RUNNING;
    }
}
