/*
 * Collects class ids from the selected heap items and asks the panel to show them through a
 * class-id request. The result is rendered by a class objects description. Each Sourced item adds
 * all of its ids. Any other item adds its own class id, but only when the session panel reports
 * that class as available.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.comm.request.params.IdSetRequest;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.core.util.collections.counters.SampleCounter;
import com.zendeno.core.util.collections.counters.SampleCounterImpl;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.description.ClassObjectsDescription;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

public class ShowClassAction extends SelectionAction
{
    public ShowClassAction(AbstractReferencesView context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<HeapItem> items = getSelection();
        // Returns before the inherited disposal step, so a click with nothing selected leaves the
        // references view untouched.
        if (items == null || items.size() == 0) {
            return;
        }
        super.actionPerformed(e);

        SessionPanel sessionPanel = getPanel().getHeapWalker().getSessionView().getSessionPanel();

        SampleCounter classIds = new SampleCounterImpl();
        // For example, one Sourced item with ids 4 and 9, plus a plain item whose available class
        // has id 12, puts 4, 9 and 12 into the set. A plain item whose class is unavailable adds
        // nothing.
        for (HeapItem item: items) {
            if (item instanceof Sourced) {
                classIds.addAll(((Sourced) item).getIds());
            } else if (item.isClassAvailable(sessionPanel)) {
                classIds.add(item.getClassId());
            }
        }
        // Unlike the sibling actions that use the current step's id, this request passes 0 as its
        // step.
        IdSetRequest request = new IdSetRequest(0, classIds, IdSetRequest.IdType.CLASS_ID);
        getPanel().execute(request, createResultView());
    }

    @Override
    protected ReferenceChainSection createView(List<SelectedNode> selectedNodes)
    {
        return new ClassObjectsDescription(selectedNodes, getModel(), getContext().getViewModel());
    }
}
