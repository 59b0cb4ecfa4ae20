/*
 * Asks the panel to expand the first selected item through a references request scoped to the
 * current step, and shows the result in a collection contents description. When includeKeys is
 * set, the user is first asked whether keys should be included. The answer goes into both the
 * request and the result view.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ConfirmChoice3;
import com.zendeno.core.comm.request.params.ReferencesRequest;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.description.CollectionContentsDescription;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class ShowWithKeysAction extends SelectionAction
{
    /**
     * Set by callers beforehand. When it is false, no dialog appears and keys are never included.
     */
    private boolean includeKeys;

    public ShowWithKeysAction(AbstractReferencesView context)
    {
        super(context);
    }

    public void setIncludeKeys(boolean includeKeys)
    {
        this.includeKeys = includeKeys;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The inherited disposal runs before the confirmation dialog, so the references view is
        // already gone while the user decides.
        super.actionPerformed(e);

        // This local starts false and becomes true only if the field is set and the user gives an
        // affirmative answer. The field itself is never changed here.
        boolean includeKeys = false;
        if (this.includeKeys) {
            ConfirmChoice3 choice = DialogUtil.showConfirmDialog(this.getPanel(),
                                              HeapWalkerMessages.getString("confirm.including.keys.alert"),
                                              HeapWalkerMessages.getString("confirm.including.keys.message"),
                                              ConfirmChoice3.YES, ConfirmChoice3.NO,
                                              3);
            includeKeys = choice.isAffirmative();
        }
        // The selection must hold at least one item, because the first id is read without a
        // presence check.
        ReferencesRequest request = new ReferencesRequest(this.getModel().getCurrentStep().getId(),
                                                          this.buildSelectionSet().getFirst().getValue(),
                                                          includeKeys, true);
        SelectionStep selectionStep = createResultView();
        // createResultView can return the generic selection view when there are no reference tabs.
        // Only a CollectionContentsDescription receives the key choice, so that the request and
        // the view agree.
        if (selectionStep instanceof CollectionContentsDescription) {
            ((CollectionContentsDescription) selectionStep).setIncludeKeys(includeKeys);
        }
        getPanel().execute(request, selectionStep);
    }

    @Override
    protected ReferenceChainSection createView(List<SelectedNode> selectedNodes)
    {
        return new CollectionContentsDescription(selectedNodes, getModel(), getContext().getViewModel());
    }
}
