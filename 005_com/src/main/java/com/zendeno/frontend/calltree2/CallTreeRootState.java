/*
 * Holds the current call tree root, which is a thread list and a removal plan node. Changes go
 * through a memento that runs the assignment only when the old and new values differ. Clearing
 * resets both parts and updates the owner's root selector and hot spot display. Copies come from
 * clone.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.noderemoval.RemovalPlan;

import java.util.Collections;
import java.util.List;

public class CallTreeRootState implements Cloneable
{
    private List<ObjectLocation> threads;
    private RemovalPlan node;

    public List<ObjectLocation> getThreads()
    {
        return threads;
    }

    public void setThreads(List<ObjectLocation> threads, ThreadTreeMemento memento)
    {
        // Both sides are normalized so that a null list is compared as an empty one.
        memento.runIfChanged(nullToEmpty(this.threads), nullToEmpty(threads), () -> this.threads = threads);
    }

    private List<?> nullToEmpty(List<ObjectLocation> list)
    {
        return list == null ? Collections.emptyList() : list;
    }

    public void clear(ThreadTreeMemento memento)
    {
        CallTreeContext owner = memento.getOwner();

        // The root selector is disabled only when a thread root was actually set.
        if (threads != null)
        {
            threads = null;
            ((RootSelector) owner.getRootSelection().getSelector()).setEnabled2(false);
        }
        // The node part is cleared only when the owner is a CallTreeView, and the hot spot type is
        // updated only if a node had been set.
        if (owner instanceof CallTreeView)
        {
            if (node != null)
            {
                node = null;
                owner.getHotSpotType().update();
            }
        }
    }

    /**
     * Object.clone is shallow, so the copy shares the same list and plan; the checked exception is
     * rethrown unchecked.
     */
    public CallTreeRootState copy()
    {
        try
        {
            return (CallTreeRootState) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public RemovalPlan getNode()
    {
        return node;
    }

    public void setNode(RemovalPlan node, ThreadTreeMemento memento)
    {
        memento.runIfChanged(nullToDefault(this.node), nullToDefault(node), () -> this.node = node);
        this.node = node;
    }

    /**
     * A null plan is compared as a new default RemovalPlan.
     */
    private RemovalPlan nullToDefault(RemovalPlan plan)
    {
        return plan == null ? new RemovalPlan() : plan;
    }
}
