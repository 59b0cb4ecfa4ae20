/*
 * Use action of the allocations view. When nodes are selected, it runs the inherited action
 * behaviour, then asks the active sub-view for a summary step and a request and hands both to the
 * view as the new object set.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.inspections.actions.ActionBase;

import java.awt.event.ActionEvent;

class AllocationsRefreshAction extends ActionBase {

    final AllocationsView owner;

    public AllocationsRefreshAction(AllocationsView view, AllocationsView panel) {
        super(panel);
        owner = view;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // With no selected nodes there is nothing to request, so the inherited behaviour is
        // skipped too.
        if (owner.selectedObjects == null) {
            return;
        }
        super.actionPerformed(evt);

        SelectionStep step = owner.activeView.createSummary();
        BaseMessage msg = owner.activeView.createRequest();
        owner.setObjectSet(msg, step);
    }
}
