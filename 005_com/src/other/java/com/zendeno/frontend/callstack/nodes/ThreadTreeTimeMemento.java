/*
 * Extends the thread tree memento with the selected thread status scope. setThreadStatusSelection
 * assigns through the inherited runIfChanged helper, while restoreThreadStatus assigns the field
 * directly without it. The field also appears in the inherited field description used by toString.
 */
package com.zendeno.frontend.callstack.nodes;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;

/**
 * A memento for the current selection in an abstract time view.
 */
public class ThreadTreeTimeMemento extends ThreadTreeMemento {
    /**
     * Null until one of the two setters is called.
     */
    private CallTreeScope threadStatusSelection;

    public ThreadTreeTimeMemento(AbstractProfilingView view) {
        super(view);
    }

    public CallTreeScope getThreadStatusSelection() {
        return threadStatusSelection;
    }

    public void setThreadStatusSelection(CallTreeScope threadStatusSelection) {
        runIfChanged(this.threadStatusSelection, threadStatusSelection, () ->
            this.threadStatusSelection = threadStatusSelection);
    }

    public void restoreThreadStatus(CallTreeScope threadStatusSelection) {
        this.threadStatusSelection = threadStatusSelection;
    }

    @Override
    public String toString() {
        return "ThreadTreeTimeMemento{" + describeFields() + '}';
    }

    @Override
    protected String describeFields() {
        // Appends this field after the inherited description, so toString shows the base fields
        // first.
        return super.describeFields() + ", threadStatusSelection=" + threadStatusSelection;
    }
}
