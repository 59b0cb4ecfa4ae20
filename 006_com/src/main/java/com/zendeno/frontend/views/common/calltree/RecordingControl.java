package com.zendeno.frontend.views.common.calltree;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.threads.selector.ThreadGroupNode;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threads.selector.ThreadSelectorModel;
import com.zendeno.frontend.views.CpuView;

/**
 * The thread selection, thread state and aggregation level that the CPU views share. CpuView holds
 * one; the call tree, hot spot and call graph views read it when they request data, and a new
 * thread selection is passed on to the CpuView.
 */
public class RecordingControl {
    private final FrontendFrame frame;
    private final ThreadState defaultState;
    /**
     * The threads of the session as rows for a thread selector.
     */
    private final ThreadSelectorModel threadModel = new ThreadSelectorModel(true);
    private CpuView owner;
    private ThreadSelection threadSelection;
    private ThreadState threadState;
    private GroupingType groupingType;
    private boolean enabled = true;

    public RecordingControl(FrontendFrame frame, ThreadState defaultState) {
        this.frame = frame;
        this.defaultState = defaultState;
        reset();
    }

    public void setOwner(CpuView owner) {
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Back to all threads, the default thread state and method level; the thread rows are cleared.
     */
    public void reset() {
        threadSelection = new ThreadSelection(ThreadGroupNode.ALL_GROUPS);
        threadState = defaultState;
        groupingType = GroupingType.METHOD;
        threadModel.clear();
    }

    public ThreadSelection getThreadSelection() {
        return threadSelection;
    }

    /**
     * Selects threads (for example from a thread dump) and lets the CPU views show them.
     */
    public void setSelection(ThreadSelection selection) {
        threadSelection = selection;
        if (owner != null) {
            owner.applySelection(selection);
        }
    }

    public ThreadState getThreadState() {
        return threadState;
    }

    /**
     * The thread state chosen in a view's thread bar; the CPU views are refreshed with it.
     */
    public void setThreadState(ThreadState state) {
        threadState = state;
        if (owner != null) {
            owner.refreshViews(false, false);
        }
    }

    public GroupingType getGroupingType() {
        return groupingType;
    }

    /**
     * The aggregation level chosen in a view's thread bar; the CPU views are refreshed with it.
     */
    public void setGroupingType(GroupingType type) {
        groupingType = type;
        if (owner != null) {
            owner.refreshViews(false, false);
        }
    }

    public ThreadSelectorModel getThreadModel() {
        return threadModel;
    }
}
