/*
 * Base for reference-menu actions that turn the current heap selection into a new step. Subclasses
 * send a request and call createResult, which asks the menu for collected references and lets the
 * subclass wrap them in its own node. Selected items are set from outside through selectItem or
 * setSelectedItems before the action fires.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.description.InstanceNode;
import com.zendeno.frontend.description.ReferenceChainDescription;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.heap.walker.views.actions.ContextAction;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ReferenceMenu;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class SelectedItemsAction extends ContextAction
{
    private ReferenceMenu context;
    private Collection<HeapItemDump> selectedItems;

    protected SelectedItemsAction(ReferenceMenu context)
    {
        super(context.getHeapWalker());
        this.context = context;
    }

    protected abstract ReferenceChainDescription createSelection(List<ObjectNodeFactory> ids);

    protected abstract String getTitle();

    protected ReferenceMenu getContext()
    {
        return context;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Enabling or disabling this action also switches the heap walker's use state, so the two
        // always change together.
        context.getHeapWalker().setUseEnabled(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The menu is disposed before the base handling runs; subclasses call this before building
        // their request.
        context.onDispose();
        super.actionPerformed(e);
    }

    public void selectItem(HeapItemDump selectedItem)
    {
        setSelectedItems(Collections.singletonList(selectedItem));
    }

    public void setSelectedItems(Collection<HeapItemDump> selectedItems)
    {
        this.selectedItems = selectedItems;
    }

    protected Collection<HeapItemDump> getSelectedItems()
    {
        return selectedItems;
    }

    protected SelectionStep createResult()
    {
        List<ObjectNodeFactory> references = context.collectReferences();
        // When the menu collects no references, a plain instance node for the selection is
        // returned and the subclass's createSelection is not called.
        if (references != null)
        {
            return createSelection(references);
        }
        else
        {
            return new InstanceNode("Selection in reference graph", getSelectedState());
        }
    }

    protected Collection<Long> getSelectedIds()
    {
        List<Long> ids = new ArrayList<Long>();
        // A null selection yields an empty list rather than null.
        if (selectedItems != null)
        {
            for (HeapItemDump heapItemDump : selectedItems)
            {
                ids.add(heapItemDump.getObjectId());
            }
        }
        return ids;
    }
}
