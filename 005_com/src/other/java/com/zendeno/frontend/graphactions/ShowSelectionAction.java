/*
 * Sends the primary and secondary selections together with the current step id as a selection-set
 * request. The result is shown in a retained-reference section. It inherits the two-selection
 * storage from SelectionSetAction and the disposal and result-view logic from SelectionAction.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.comm.request.params.SelectionSetRequest;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.description.RetainedReferenceSection;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

public class ShowSelectionAction extends SelectionSetAction
{
    public ShowSelectionAction(AbstractReferencesView context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<HeapItem> selection = getSelection();
        Collection<HeapItem> secondarySelection = getSecondarySelection();
        // Stops only when both selections are null or empty. If just one of them has items, the
        // request is still sent, and the other collection may reach it as null.
        if ((secondarySelection == null || secondarySelection.size() == 0) &&
            (selection == null || selection.size() == 0)) {
            return;
        }
        // Disposal happens only after the emptiness check, so a click that does nothing leaves the
        // references view open.
        super.actionPerformed(e);
        SelectionSetRequest request = new SelectionSetRequest(getModel().getCurrentStep().getId(),
                                                              selection, secondarySelection);
        getPanel().execute(request, createResultView());
    }

    @Override
    protected ReferenceChainSection createView(List<SelectedNode> selectedNodes)
    {
        return new RetainedReferenceSection(selectedNodes, getModel(), getContext().getViewModel());
    }
}
