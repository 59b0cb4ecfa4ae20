/*
 * Adds a secondary selection next to the primary one, for actions that send both to the backend.
 * setSelections stores the secondary collection first and then passes the primary one to the base
 * class.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.references.view.AbstractReferencesView;

import java.util.Collection;

public abstract class SelectionSetAction extends SelectionAction
{
    /**
     * Stays null until setSelections is called. Calling only setSelection leaves it unchanged.
     */
    private Collection<HeapItem> secondarySelection;

    protected SelectionSetAction(AbstractReferencesView context)
    {
        super(context);
    }

    public void setSelections(Collection<HeapItem> selection, Collection<HeapItem> secondarySelection)
    {
        this.secondarySelection = secondarySelection;
        super.setSelection(selection);
    }

    protected Collection<HeapItem> getSecondarySelection()
    {
        return this.secondarySelection;
    }
}
