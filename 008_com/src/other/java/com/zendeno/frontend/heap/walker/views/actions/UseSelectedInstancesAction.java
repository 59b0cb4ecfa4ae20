/*
 * When fired, this action asks its owning selection panel to run useSelectedStep.
 */
package com.zendeno.frontend.heap.walker.views.actions;

import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

public class UseSelectedInstancesAction
extends BaseAction {
    private AbstractSelectionPanel owner;

    public UseSelectedInstancesAction(AbstractSelectionPanel owner) {
        this.owner = owner;
        // "Name" is the Swing Action.NAME key, so this text becomes the label shown wherever the
        // action is placed.
        this.putValue("Name", "Use Selected Instances");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.owner.useSelectedStep();
    }
}
