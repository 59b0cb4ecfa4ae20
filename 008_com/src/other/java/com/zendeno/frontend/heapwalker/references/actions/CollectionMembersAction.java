/*
 * Requests the members of one selected collection object from the current heap set. It hands the
 * request, together with a result node, to the owning view. When key inclusion has been turned on,
 * the user is asked first, and the answer flows into both the request and the result node.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.core.comm.heap.requests.CollectionMembersRequest;
import com.zendeno.frontend.description.CollectionContentsNode;
import com.zendeno.frontend.description.ReferenceChainDescription;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ReferenceMenu;
import com.zendeno.frontend.GuiHelper;
import com.welneria.framework.gui.YesNo;

import java.awt.event.ActionEvent;
import java.util.List;

public class CollectionMembersAction extends SelectedItemsAction
{
    private boolean includeKeys;

    public CollectionMembersAction(ReferenceMenu popupMenu)
    {
        super(popupMenu);
    }

    public void setIncludeKeys(boolean includeKeys)
    {
        this.includeKeys = includeKeys;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);

        // The question is asked only after setIncludeKeys(true); otherwise the && short-circuits
        // and keys are left out without a dialog.
        boolean isKey = includeKeys && GuiHelper.selectEnum(getOwner(), "Also include keys in the data set?",
                YesNo.YES, YesNo.NO, 3).isYes();

        CollectionMembersRequest requestCommand;
        requestCommand = new CollectionMembersRequest
                (getSelectedState().getCurrentSet().getSetNumber(), getSelectedIds().iterator().next(), isKey, true);
        SelectionStep selection = createResult();
        if (selection instanceof CollectionContentsNode)
        {
            ((CollectionContentsNode)selection).setIncludeKeys(isKey);
        }
        getOwner().onUse(requestCommand, selection);
    }

    @Override
    protected ReferenceChainDescription createSelection(List<ObjectNodeFactory> ids)
    {
        return new CollectionContentsNode(ids, getSelectedState(), getContext().getFilter());
    }

    @Override
    protected String getTitle()
    {
        return "Collection members";
    }
}
