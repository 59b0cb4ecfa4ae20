/*
 * Opens the references view for the current object set. When a reference set is pending from
 * setReferenceSet or a heap selection, it is shown in the references view first. Because this
 * class extends SelectionAction, a selected base set redirects to a notice key.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapSelection;
import com.zendeno.frontend.references.ReferenceSet;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ReferencesAction extends SelectionAction {

    private static final Icon REFERENCES_ICON = GuiHelper.loadIcon("heap_references_16.png");
    private ReferenceSet referenceSet;

    public ReferencesAction(ProfileViewPanel heap) {
        super(heap, "references");
        putValue("Name", "References");
        putValue(SHORT_DESCRIPTION, "Show all incoming and outgoing references for all objects in the current object set.");
        putValue(SMALL_ICON, REFERENCES_ICON);
    }

    public void setReferenceSet(ReferenceSet referenceSet) {
        this.referenceSet = referenceSet;
    }

    @Override
    public void updateFromHeap(HeapSelection selection) {
        super.updateFromHeap(selection);
        referenceSet = selection.getReferenceSet();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (referenceSet != null) {
            getHeap().getReferencesView().showReferences(referenceSet);
            // Cleared after one use, so the set is shown only once; unlike AllocationsAction, the
            // data is pushed before the view is switched.
            referenceSet = null;
        }
        super.actionPerformed(e);
    }

}
