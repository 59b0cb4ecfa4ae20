/*
 * Secondary selection action for reference views that turns selected ids into a request and hands
 * it to the owning panel as a new object set. Without a class filter it sends the selected and
 * secondary object ids; with one, it asks for all instances of that class. A filter set through
 * setFilter lasts only until the next setSecondarySelection, which clears it. Results are shown in
 * a ReferencesSection built from the returned item summaries.
 */
package com.zendeno.frontend.heapwalker.inspections.actions;

import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.IdentifierType;
import com.zendeno.core.comm.c.request.ItemsRequest;
import com.zendeno.core.comm.c.request.ListResponse;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.i.c.details.ReferencesSection;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.selection.actions.SecondarySelectionAction;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FilterSelectionAction extends SecondarySelectionAction {
    private HeapClassData filter;

    public FilterSelectionAction(AbstractReferenceView owner) {
        super(owner);
    }

    public void setFilter(HeapClassData classData) {
        filter = classData;
    }

    @Override
    public void setSecondarySelection(Collection instances, Collection types) {
        super.setSecondarySelection(instances, types);
        // Cleared after the superclass call, so any new secondary selection drops an earlier class
        // filter.
        filter = null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Collection source = getSelectedIds();
        Collection target = getSecondaryIds();

        // Nothing happens when neither side has ids and no class filter is set.
        if (target.size() == 0 && source.size() == 0 && filter == null)
            return;

        super.actionPerformed(e);

        AbstractSelectionPanel holder = getOwner();
        BaseMessage request;
        // without a class filter the selected ids are used, otherwise all instances of the class
        if (filter == null)
            request = new ItemsRequest(holder.getObjectSetCount(), source, target, IdentifierType.ITEM_ID);
        else
            request = new ListResponse(0, Collections.singletonList(new HeapItemSummary(HeapItemType.INSTANCE_OF_CLASS, Long.valueOf(filter.getClassId()))), true);

        // The result is shown in the view built from the reference list.
        holder.setObjectSet(request, getResultView());
    }

    @Override
    protected ReferenceSection createView(List itemSummaries) {
        // The result table comes from the host, and the session comes from this action.
        return new ReferencesSection(itemSummaries, getSession(), getHost().getResultTable());
    }

    @Override
    protected String getTitle() {
        return "";
    }

}
