/*
 * Sends a request for the id of one selected heap item, scoped to the current step, and shows the
 * result in a class-loader group description. This happens only when the item is a local Sourced
 * item. Any other item gets only the inherited disposal step.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.comm.request.params.IdSetRequest;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.core.util.collections.SampleCounters;
import com.zendeno.frontend.description.ClassLoaderGroupDescription;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class ShowObjectAction extends SelectionAction
{
    public ShowObjectAction(AbstractReferencesView context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);
        // The selection must hold at least one item at this point. Only the first one is acted on.
        HeapItem heapItem = getSelection().iterator().next();

        if ((heapItem instanceof Sourced) && ((Sourced) heapItem).isLocal()) {
            // The single id is wrapped in a one-element counter set and tagged as an item id
            // rather than a class id.
            IdSetRequest request = new IdSetRequest(
                getModel().getCurrentStep().getId(),
                SampleCounters.of(heapItem.getId()),
                IdSetRequest.IdType.ITEM_ID
            );
            getPanel().execute(request, createResultView());
        }
    }

    @Override
    protected ReferenceChainSection createView(List<SelectedNode> list)
    {
        return new ClassLoaderGroupDescription(list, getModel(), getContext().getViewModel());
    }
}
