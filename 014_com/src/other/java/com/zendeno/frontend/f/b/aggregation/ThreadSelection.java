/*
 * Holds the thread choice for each side of a comparison and resolves it to thread ids in a
 * snapshot. loadSelections must run first; it reads both selections and the thread status from the
 * view parameters. findSelectedThreads then walks the snapshot's thread table and collects the ids
 * of rows that match the selection for the chosen side.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.threads.ThreadRow;
import com.zendeno.frontend.comparison.view.Comparison;
import com.zendeno.frontend.comparison.view.ParameterValue;
import com.zendeno.frontend.selector.threads.ThreadGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThreadSelection {

    private com.zendeno.frontend.selector.threads.ThreadSelection firstSelection;
    private com.zendeno.frontend.selector.threads.ThreadSelection secondSelection;
    private ThreadStatus2 threadStatus;

    public void loadSelections(Map<String, ParameterValue> parameters) {
        firstSelection = (com.zendeno.frontend.selector.threads.ThreadSelection)Comparison.getParameter("firstThreadSelection", parameters);
        secondSelection = (com.zendeno.frontend.selector.threads.ThreadSelection)Comparison.getParameter("secondThreadSelection", parameters, firstSelection);
        threadStatus = (ThreadStatus2)Comparison.getParameter("threadStatus", parameters);
    }

    public com.zendeno.frontend.selector.threads.ThreadSelection getFirstSelection() {
        return firstSelection;
    }

    public com.zendeno.frontend.selector.threads.ThreadSelection getSecondSelection() {
        return secondSelection;
    }

    public ThreadStatus2 getThreadStatus() {
        return threadStatus;
    }

    /**
     * analyzeTable picks the side, 0 or 1. ALL_GROUPS, tested first by identity, takes every
     * thread. A ThreadGroup matches by group name. A ThreadInfo2 matches by thread name and also
     * by group name unless its group name is null. Any other selected object matches nothing.
     */
    public Set<Long> findSelectedThreads(int analyzeTable, SnapshotData source) {
        com.zendeno.frontend.selector.threads.ThreadSelection selection = selectionFor(analyzeTable);
        Set<Long> threadIDs = new HashSet<Long>();
        source.loadThreads();
        for (ThreadRow row : source.getThreadTable().getRows()) {
            ThreadInfo2 threadInfo = row.getThreadInfo();
            Object selected = selection.getSelected();
            if (selected == ThreadGroup.ALL_GROUPS) {
                threadIDs.add(threadInfo.getThreadId());
                continue;
            }
            if (selected instanceof ThreadGroup) {
                ThreadGroup group = (ThreadGroup)selected;
                if (threadInfo.getGroupName().equals(group.getName())) {
                    threadIDs.add(threadInfo.getThreadId());
                }
                continue;
            }
            if (selected instanceof ThreadInfo2) {
                ThreadInfo2 probe = (ThreadInfo2)selected;
                // A thread selection saved without a group matches a thread of the same name in
                // any group.
                if ((probe.getGroupName() == null || threadInfo.getGroupName().equals(probe.getGroupName())) && threadInfo.getThreadName().equals(probe.getThreadName())) {
                    threadIDs.add(threadInfo.getThreadId());
                }
                continue;
            }
        }
        // An empty result is reported on standard error but still returned, so callers get an
        // empty set rather than an exception.
        if (threadIDs.isEmpty()) {
            System.err.println("Could not find selected threads in snapshot '" + source.getFile().getPath() + "'");
        }
        return threadIDs;
    }

    /**
     * Any index other than 0 or 1 raises AssertionError.
     */
    private com.zendeno.frontend.selector.threads.ThreadSelection selectionFor(int index) {
        if (index == 0) {
            return firstSelection;
        } else if (index == 1) {
            return secondSelection;
        } else {
            throw new AssertionError(index);
        }
    }

}
