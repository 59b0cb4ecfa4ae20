/*
 * Action that opens, in the snapshot, the selection and report that the owner builds for the
 * pending result type.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.comm.c.request.ReferenceResultType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ReferenceAction extends AbstractAction {
    private ReferenceResultType pending = null;

    final ReferencesTreeView owner;

    protected ReferenceAction(ReferencesTreeView owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // With no selected trees it returns before clearing pending, so a type that was set stays
        // for the next run.
        if(owner.getSelectedTrees() == null)
            return;

        owner.getSnapshot().showSelectionFromSet(owner.createRequest(pending), owner.createReport(pending));
        // Clears pending so that a type set through setPending applies to one run only.
        pending = null;
    }

    public void setPending(ReferenceResultType pending) {
        this.pending = pending;
    }
}
