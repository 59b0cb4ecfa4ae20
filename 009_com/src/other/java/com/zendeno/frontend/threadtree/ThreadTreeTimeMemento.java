/*
 * Tree memento that also keeps the selected thread status and includes it in the state text of
 * toString.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.snapshot.params.ThreadStatus;
import com.zendeno.frontend.views.cpu.tree.TreeMemento;

public class ThreadTreeTimeMemento extends TreeMemento {
    private ThreadStatus threadStatus;

    public ThreadTreeTimeMemento(ThreadTreeView view) {
        super(view);
    }

    public ThreadStatus getThreadStatus() {
        return threadStatus;
    }

    /**
     * Goes through changeValue with the old and new status; setThreadStatusQuietly below assigns
     * the field directly without that call.
     */
    public void setThreadStatus(ThreadStatus threadStatus) {
        changeValue(this.threadStatus, threadStatus, () -> this.threadStatus = threadStatus);
    }

    public void setThreadStatusQuietly(ThreadStatus threadStatus) {
        this.threadStatus = threadStatus;
    }

    @Override
    public String toString() {
        return "ThreadTreeTimeMemento{" + describeState() + "}";
    }

    @Override
    protected String describeState() {
        return super.describeState() + ", threadStatusSelection=" + threadStatus;
    }
}
