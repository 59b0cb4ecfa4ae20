/*
 * Saved call tree view state. On top of the inherited time state, it keeps a ThreadFilter that
 * holds the selected frame path and the removed nodes. onChange clears that filter after the base
 * handling, and copy() gives the copy its own filter through state.copy(). Host lookups are
 * narrowed to CallTreeViewBase by casting the stored host.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.threadtree.ThreadTreeTimeMemento;
import com.zendeno.frontend.calltree2.CallTreeSelection;
import com.zendeno.frontend.views.toolbar.tree.ProfilerTreeView;
import com.zendeno.frontend.calltree2.ThreadFilter;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.views.toolbar.tree.nodes.RemovedNodes;

import java.util.List;

public class CallTreeMemento extends ThreadTreeTimeMemento implements CallTreeSelection {
    /**
     * copy() replaces this field on the copy with state.copy(), so the copied memento has its own
     * filter object.
     */
    private ThreadFilter state = new ThreadFilter();

    public CallTreeMemento(CallTreeViewBase view) {
        super(view);
    }

    protected CallTreeViewBase snapshot() {
        return (CallTreeViewBase) super.getHost();
    }

    @Override
    public List<FrameLocation> getSelectedNodes() {
        // The selected nodes are the frame path stored by convertFrames.
        return state.getThreads();
    }

    @Override
    public void setRemovedNodes(RemovedNodes removedNodes) {
        state.setState(removedNodes, this);
    }

    @Override
    public RemovedNodes getRemovedNodes() {
        return state.getState();
    }

    @Override
    public void convertFrames(List<FrameLocation> rootPath) {
        state.setThreads(rootPath, this);
    }

    @Override
    public void onChange() {
        super.onChange();
        // Clears the filter only after the inherited change handling has run, passing this memento
        // along as in the other filter calls.
        state.clear(this);
    }

    @Override
    public String toString() {
        return "InvocationTreeMemento{" + describeState() + '}';
    }

    @Override
    protected String describeState() {
        // Extends the inherited description, so toString shows the base state followed by the root
        // path.
        return super.describeState() + ", rootPath=" + state.getThreads();
    }

    @Override
    public ThreadTreeMemento copy() {
        // The cast requires super.copy() to return an instance of this class. The filter is then
        // swapped for a copy of its own.
        CallTreeMemento c = (CallTreeMemento) super.copy();
        c.state = state.copy();

        return c;
    }

    @Override
    protected ProfilerTreeView getHost() {
        // Goes through snapshot(), which casts the inherited host to CallTreeViewBase.
        return snapshot();
    }
}
