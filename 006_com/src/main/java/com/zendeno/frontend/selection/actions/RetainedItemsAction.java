/*
 * Sends the primary and secondary selection ids together with the current set number as one paired
 * request. The result is shown in a RetainedItemsSection, or in the fallback object view when the
 * owner has no reference list.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.core.comm.c.request.CollectionPairMessage;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.i.c.details.RetainedItemsSection;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

public class RetainedItemsAction extends SecondarySelectionAction
{
    public RetainedItemsAction(AbstractReferenceView owner)
    {
        super(owner);
    }

    public void actionPerformed(ActionEvent e)
    {
        Collection selectedIds = getSelectedIds();
        Collection secondaryIds = getSecondaryIds();
        // Goes on when either side has items, so one side may be empty. toIdList never returns
        // null, so in practice only the size checks matter.
        if ((secondaryIds == null || secondaryIds.size() == 0)
                && (selectedIds == null || selectedIds.size() == 0)) { return; }

        super.actionPerformed(e);

        CollectionPairMessage message =
                new CollectionPairMessage(getSession().getCurrentObjectSet().getSetNumber(), selectedIds, secondaryIds);
        getOwner().setObjectSet(message, getResultView());
    }

    protected ReferenceSection createView(List list)
    {
        return new RetainedItemsSection(list, getSession(), getHost().getResultTable());
    }

    protected String getTitle()
    {
        return "Retained items";
    }
}
