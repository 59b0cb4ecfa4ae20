/*
 * Saved tree state for the allocation call tree that adds a removal state, made of removed nodes
 * and a removal selection, to the base memento. Each setter passes this memento to the removal
 * state, markDirty also clears it, and copy gives the new memento its own state.copy().
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.model.IdLineNumberPair;
import com.zendeno.frontend.calltree.tracking.CallTreeSelection;
import com.zendeno.frontend.calltree.tracking.RemovalState;
import com.zendeno.frontend.calltree.tracking.ThreadTreeMemento;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.List;

public class AllocationMonitorMemento extends ThreadTreeMemento implements CallTreeSelection
{
    private RemovalState state = new RemovalState();

    public AllocationMonitorMemento(AllocationCallTreeView view)
    {
        super(view);
    }

    /**
     * The base view cast to the allocation call tree view; getView returns it as well.
     */
    protected AllocationCallTreeView snapshot()
    {
        return (AllocationCallTreeView) super.getView();
    }

    @Override
    public List<IdLineNumberPair> getRemovedNodes()
    {
        return state.getNodes();
    }

    @Override
    public RemovalSelection getRemovalState()
    {
        return state.getRemovalState();
    }

    @Override
    public void setPathSelection(RemovalSelection pathSelect)
    {
        state.setRemovalSelection(pathSelect, this);
    }

    @Override
    public void toSamples(List<IdLineNumberPair> pathSamples)
    {
        state.setNodes(pathSamples, this);
    }

    @Override
    public void markDirty()
    {
        super.markDirty();
        state.clear(this);
    }

    @Override
    public String toString()
    {
        return "AllocationMonitorMemento{" +
               describeState() +
               '}';
    }

    @Override
    protected String describeState()
    {
        // The removed nodes are printed under the name rootPath.
        return super.describeState() + ", " +
               "rootPath=" + state.getNodes();
    }

    @Override
    public ThreadTreeMemento copy()
    {
        // The cast shows that super.copy must return an AllocationMonitorMemento; the copy then
        // gets state.copy() in place of this memento's own instance.
        AllocationMonitorMemento memento = (AllocationMonitorMemento)super.copy();
        memento.state = state.copy();
        return memento;
    }

    @Override
    protected ThreadTreeView getView()
    {
        return snapshot();
    }
}
