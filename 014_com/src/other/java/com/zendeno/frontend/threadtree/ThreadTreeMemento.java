/*
 * A tree memento that also keeps the thread status selection and includes it in the text from
 * describeFields and toString.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.recording.ThreadStatus2;
import com.zendeno.frontend.views.cpu.calltree.TreeMemento;

public class ThreadTreeMemento extends TreeMemento {

    private ThreadStatus2 threadStatus;

    public ThreadTreeMemento(AbstractTimeView view) {
        super(view);
    }

    public ThreadStatus2 getThreadStatus() {
        return threadStatus;
    }

    /**
     * Goes through the inherited update with the old and new value and a setter;
     * assignThreadStatus writes the field directly, without that call.
     */
    public void setThreadStatus(ThreadStatus2 threadStatus) {
        update(this.threadStatus, threadStatus, () -> this.threadStatus = threadStatus);
    }

    public void assignThreadStatus(ThreadStatus2 threadStatus) {
        this.threadStatus = threadStatus;
    }

    @Override
    public String toString() {
        return "ThreadTreeTimeMemento{" + describeFields() + '}';
    }

    @Override
    protected String describeFields() {
        return super.describeFields() + ", threadStatusSelection=" + threadStatus;
    }
}
