/*
 * Turns selected java.lang.Class objects into a request for instances of the classes they
 * describe. actionPerformed stops on an empty selection and keeps only items of kind
 * CONCRETE_CLASS. It wraps each as a summary of the class's type kind and class id, then hands the
 * list, with set number 0, to the owner along with the result view.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.core.comm.c.request.ListResponse;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.i.c.details.ClassInstancesReport;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class InstancesOfClassAction extends SelectionAction
{
    public InstancesOfClassAction(AbstractReferenceView owner)
    {
        super(owner);
    }

    public void actionPerformed(ActionEvent e)
    {
        Collection idList = getSelectedItems();
        // Checked before super.actionPerformed, which resets the owner, so an empty selection
        // leaves the owner untouched.
        if (idList == null || idList.size() == 0) { return; }

        super.actionPerformed(e);

        List targetList = new ArrayList();

        for (Iterator iterator = idList.iterator(); iterator.hasNext();)
        {
            HeapItemDump itemDump = (HeapItemDump)iterator.next();
            // Other kinds are skipped; if none match, the request still goes out with an empty
            // list.
            if (itemDump.getKind() == HeapItemType.CONCRETE_CLASS)
            {
                targetList.add(new HeapItemSummary(itemDump.getClassInfo().getTypeKind(), Long.valueOf(itemDump.getClassInfo().getClassId())));
            }
        }

        ListResponse message =
                new ListResponse(0, targetList, false);
        getOwner().setObjectSet(message, getResultView());
    }

    protected ReferenceSection createView(List list)
    {
        return new ClassInstancesReport(list, getSession(), getHost().getResultTable());
    }

    protected String getTitle()
    {
        return "Instances of Selected java.lang.Class Objects";
    }
}
