/*
 * Saved view state for the thread tree that adds the selected thread status to the inherited
 * call-tree state, and includes that status in its string form.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.data.ThreadInfo;
import com.zendeno.frontend.views.profiling.calltree.CallTreeMemento;

public class ThreadTreeMemento extends CallTreeMemento {
    private ThreadInfo threadStatusSelection;

    public ThreadTreeMemento(ThreadTreeTimePanel view) {
        super(view);
    }

    public ThreadInfo getThreadStatusSelection() {
        return threadStatusSelection;
    }

    /**
     * The new value goes through the inherited applyChange together with the old value, and the
     * Runnable performs the store; the parent decides whether or when that Runnable runs.
     */
    public void setThreadStatusSelection(final ThreadInfo status) {
        applyChange(threadStatusSelection, status, new Runnable() {
            @Override
            public void run() {
                threadStatusSelection = status;
            }
        });
    }

    /**
     * Stores the status directly, bypassing applyChange; applyViewState in the panel uses this
     * path when copying the live selection into the memento.
     */
    public void assignThreadStatusSelection(final ThreadInfo status) {
        threadStatusSelection = status;
    }

    @Override
    public String toString() {
        return "ThreadTreeTimeMemento{" + describeState() + '}';
    }

    @Override
    protected String describeState() {
        return super.describeState() + ", threadStatusSelection=" + threadStatusSelection;
    }
}
