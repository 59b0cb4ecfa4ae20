/*
 * Base class for actions on heap items selected in a reference view. A subclass stores the
 * selection with setSelectedItems or selectItem, then calls actionPerformed here first so the
 * owner is reset. It turns items into Long ids with toIdList and hands a request plus
 * getResultView to the owner. getResultView uses the subclass's createView when the owner has a
 * reference list, and a generic object section otherwise.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.i.c.details.ObjectSection;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.heapwalker.inspections.actions.ActionBase;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class SelectionAction extends ActionBase
{
    private AbstractReferenceView owner;
    private Collection selectedItems;

    protected SelectionAction(AbstractReferenceView owner)
    {
        super(owner.getContext());
        this.owner = owner;
    }

    protected abstract ReferenceSection createView(List list);

    protected abstract String getTitle();

    protected AbstractReferenceView getHost()
    {
        return owner;
    }

    /**
     * Enabling or disabling this action also sets the enabled state of all actions in the owner's
     * context.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        owner.getContext().setActionsEnabled(b);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The owner is reset before the base action runs, so a subclass that skips empty
        // selections must check before calling this.
        owner.onReset();
        super.actionPerformed(e);
    }

    public void selectItem(HeapItemDump dump)
    {
        // The result of Collections.singletonList cannot be changed; the stored selection holds
        // exactly this one item.
        setSelectedItems(Collections.singletonList(dump));
    }

    public void setSelectedItems(Collection selectedItems)
    {
        this.selectedItems = selectedItems;
    }

    protected Collection getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * A new view object is made on each call, so each request gets its own.
     */
    protected SelectionStep getResultView()
    {
        List list = owner.getReferenceList();
        if (list != null)
        {
            return createView(list);
        }
        else
        {
            return new ObjectSection("Selection in reference graph", getSession());
        }
    }

    protected Collection getSelectedIds()
    {
        return toIdList(selectedItems);
    }

    /**
     * Never returns null: a null collection gives an empty list. Each item must be a HeapItemDump,
     * or the cast throws ClassCastException.
     */
    protected Collection toIdList(Collection selectedItems)
    {
        List list = new ArrayList();
        if (selectedItems != null)
        {
            for (Iterator iterator = selectedItems.iterator(); iterator.hasNext(); )
            {
                HeapItemDump itemDump = (HeapItemDump)iterator.next();
                list.add(Long.valueOf(itemDump.getId()));
            }
        }
        return list;
    }
}
