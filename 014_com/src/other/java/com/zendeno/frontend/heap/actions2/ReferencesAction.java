/*
 * Toolbar action for the references view that can carry a pending reference query into it. The
 * query comes either from setPendingReferences or from the dialog in attachSnapshot.
 * actionPerformed hands the query to the references view, then clears it and switches views.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heapwalker.NewObjectSetDialog;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;
import com.zendeno.frontend.pathtogc.ReferenceQuery;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ReferencesAction extends SelectionNoticeAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_references_16.png");

    private ReferenceQuery pendingReferences;

    public ReferencesAction(ViewSwitcher view) {
        super(view, "references");
        putValue(Action.NAME, "References");
        putValue(Action.SHORT_DESCRIPTION, "Show all incoming and outgoing references for all objects in the current object set.");
        putValue(Action.SMALL_ICON, ICON);
    }

    public void setPendingReferences(ReferenceQuery query) {
        pendingReferences = query;
    }

    @Override
    public void attachSnapshot(NewObjectSetDialog snapshot) {
        super.attachSnapshot(snapshot);
        // This overwrites any query set earlier through setPendingReferences, even when the dialog
        // returns null.
        pendingReferences = snapshot.getSelectedReferencesView();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (pendingReferences != null) {
            // The query is handed over before super.actionPerformed, the reverse of the order in
            // AllocationsAction, so it is already set when the view is shown.
            getButtonSize().getReferencesView().showQuery(pendingReferences);
            pendingReferences = null;
        }
        super.actionPerformed(e);
    }

}
