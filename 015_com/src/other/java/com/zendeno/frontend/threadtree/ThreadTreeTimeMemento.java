/*
 * Thread tree memento that also records the selected thread status filter, which is included in
 * its string description.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.frontend.views.calltree.tracking.ThreadTreeMemento;

public class ThreadTreeTimeMemento extends ThreadTreeMemento {

    private ThreadStateFilter threadStatusSelection;

    public ThreadTreeTimeMemento(CpuTreeView wrappableTree) {
        super(wrappableTree);
    }

    public ThreadStateFilter getThreadStatusSelection() {
        return threadStatusSelection;
    }

    public void setThreadStatusSelection(ThreadStateFilter threadStatusSelection) {
        // The setter passes the old and new values through applyChange.
        applyChange(this.threadStatusSelection, threadStatusSelection, () -> this.threadStatusSelection = threadStatusSelection);
    }

    public void applyThreadStatusSelection(ThreadStateFilter threadStatusSelection) {
        // Assigns the field directly, bypassing applyChange.
        this.threadStatusSelection = threadStatusSelection;
    }

    @Override
    public String toString() {
        return "ThreadTreeTimeMemento{" +
                describeState() +
                '}';
    }

    @Override
    protected String describeState() {
        // Appends the thread status selection to the superclass description; toString wraps the
        // result in the class name.
        return super.describeState() +
                ", threadStatusSelection=" + threadStatusSelection;
    }
}
