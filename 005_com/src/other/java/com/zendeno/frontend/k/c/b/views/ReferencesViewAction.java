/*
 * Toolbar action for the references view. Binding to a context records the context's reference
 * view type. The next actionPerformed applies that type to the references view before the page is
 * shown, then clears it. Page choice follows SelectionViewAction.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.ViewContext;
import com.zendeno.frontend.references.view.ReferenceViewType;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ReferencesViewAction extends SelectionViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_references_16.png");

    private ReferenceViewType pendingReferences;

    public ReferencesViewAction(ProfileView panel)
    {
        super(panel, "references");
        setActionName(HeapWalkerMessages.getString("references.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("references.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }
    
    @Override
    public void bindContext(ViewContext context)
    {
        super.bindContext(context);
        // Taken without a null check, so a context with a null type discards any type still
        // waiting.
        pendingReferences = context.getReferenceViewType();
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Set before the base action runs, so the page is displayed with the new view type already
        // in place.
        if (pendingReferences != null) {
            getPanel().getReferencesView().setViewType(pendingReferences);
            pendingReferences = null;
        }
        super.actionPerformed(evt);
    }
}
