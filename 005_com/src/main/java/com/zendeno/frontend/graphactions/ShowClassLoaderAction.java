/*
 * Treats the first selected heap item as a class loader and asks the panel to run a class-loader
 * request for it against the model's current step. The result appears in the section that
 * createView builds. When the selection yields no id, an informational dialog is shown instead.
 * The inherited actionPerformed runs first in both cases, so the references view is already
 * disposed.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.comm.request.params.ClassLoaderRequest;
import com.zendeno.core.util.collections.OptionalLong;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.description.LoadedInstancesDescription;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class ShowClassLoaderAction extends SelectionAction
{
    public ShowClassLoaderAction(AbstractReferencesView context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);
        // Only the first id of the selection set is used. A null or empty selection gives an
        // absent value, which leads to the dialog branch.
        OptionalLong selection = buildSelectionSet().getFirst();
        if (selection.isPresent()) {
            // The request carries the id of the model's current step, so the lookup runs against
            // the step the user is viewing.
            ClassLoaderRequest request = new ClassLoaderRequest(getModel().getCurrentStep().getId(),
                                                                selection.getValue());
            getPanel().execute(request, createResultView());
        } else {
            // The dialog is owned by the parent frame of the profile view's frontend context,
            // which is cast to FrontendContext to reach that frame.
            Resources.showMessageDialog(((FrontendContext)getContext().getProfileView().getFrontendContext()).getParentFrame(),
                      HeapWalkerMessages.getString("selected.class.loader.not.found.alert"),
                      HeapWalkerMessages.getText("selected.class.loader.not.found.message",
                                                 "The selected class loader was not found in the heap dump. " +
                                                 "Either the class loader has been collected when the dump was " +
                                                 "taken or it was not created yet."),
                      1);
        }
    }

    @Override
    protected ReferenceChainSection createView(List<SelectedNode> selectedNodes)
    {
        // createResultView calls this only when the references view reports reference tabs.
        // Otherwise it falls back to a generic selection result view.
        return new LoadedInstancesDescription(selectedNodes, getModel(), getContext().getViewModel());
    }
}
