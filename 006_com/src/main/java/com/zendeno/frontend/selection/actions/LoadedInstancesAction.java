/*
 * Builds a timestamp request from the current object set's number and the first selected id, then
 * passes it to the owner with the result view. createView supplies a LoadedInstancesSection when
 * the owner has a reference list.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.core.comm.c.request.TimestampResponse;
import com.zendeno.frontend.i.c.details.LoadedInstancesSection;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;
import java.util.List;

public class LoadedInstancesAction extends SelectionAction
{
    public LoadedInstancesAction(AbstractReferenceView owner)
    {
        super(owner);
    }

    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);

        // There is no empty check here, so with no selection next() throws NoSuchElementException.
        TimestampResponse message =
                new TimestampResponse(getSession().getCurrentObjectSet().getSetNumber(), (Long)getSelectedIds().iterator().next());
        getOwner().setObjectSet(message, getResultView());

    }

    protected ReferenceSection createView(List list)
    {
        return new LoadedInstancesSection(list, getSession(), getHost().getResultTable());
    }

    protected String getTitle()
    {
        return "Loaded instances";
    }
}
