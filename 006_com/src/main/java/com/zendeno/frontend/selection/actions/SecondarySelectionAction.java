/*
 * Adds a second selection to SelectionAction for actions that need two sets of heap items. Both
 * are stored here and turned into Long id lists in the same way.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.util.Collection;

public abstract class SecondarySelectionAction extends SelectionAction
{
    private Collection secondaryItems;

    protected SecondarySelectionAction(AbstractReferenceView owner)
    {
        super(owner);
    }

    /**
     * Stores the secondary side first, then the primary through the base setter.
     */
    public void setSecondarySelection(Collection selection, Collection secondarySelection)
    {
        this.secondaryItems = secondarySelection;
        super.setSelectedItems(selection);
    }

    protected Collection getSecondaryIds()
    {
        return toIdList(secondaryItems);
    }
}
