/*
 * Turns the selected heap items that are java.lang.Class instances into a request keyed by their
 * class ids. After an empty check, it resolves each item's class name through the snapshot
 * session's index and keeps the Class objects. It sends their class ids as an items request with
 * set number 0 and identifier type CLASS_ID, shown in a ClassObjectsReport or the fallback view.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.core.comm.c.request.IdentifierType;
import com.zendeno.core.comm.c.request.ItemsRequest;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.i.c.details.ClassObjectsReport;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SelectedClassObjectsAction extends SelectionAction
{
    public SelectedClassObjectsAction(AbstractReferenceView owner)
    {
        super(owner);
    }

    public void actionPerformed(ActionEvent e)
    {
        Collection idList = getSelectedItems();
        // Checked before super.actionPerformed so the owner is not reset when there is nothing to
        // send.
        if (idList == null || idList.size() == 0) { return; }

        super.actionPerformed(e);

        final ClassLookup classNameMap = getOwner().getView().getHeapWalker().getSnapshotSession().getIndex();
        List targetList = new ArrayList();
        for (Iterator iterator = idList.iterator(); iterator.hasNext(); )
        {
            HeapItemDump obj = (HeapItemDump)iterator.next();
            // Items that are not Class objects are dropped, and a selection with none still sends
            // an empty request. With the constant first, a null name gives false, not an
            // exception.
            if ("java.lang.Class".equals(obj.getName(classNameMap)))
            {
                targetList.add(Long.valueOf(obj.getClassId()));
            }
        }
        ItemsRequest itemsRequest = new ItemsRequest(0, targetList, IdentifierType.CLASS_ID);

        getOwner().setObjectSet(itemsRequest, getResultView());
    }

    protected ReferenceSection createView(List list)
    {
        return new ClassObjectsReport(list, getSession(), getHost().getResultTable());
    }

    protected String getTitle()
    {
        return "Selected java.lang.Class Objects";
    }
}
