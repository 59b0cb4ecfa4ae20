/*
 * Toolbar action labelled "Use Selected Instances" that, when triggered, calls performUse on the
 * selection panel it was created for.
 */
package com.zendeno.frontend.heapwalker.inspections.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.awt.event.ActionEvent;

public class UseSelectedInstancesAction extends ToolbarAction {
    private AbstractSelectionPanel owner;

    public UseSelectedInstancesAction(AbstractSelectionPanel owner) {
        this.owner = owner;

        // "Name" is the key that Action.NAME holds, which buttons and menu items display.
        putValue("Name", "Use Selected Instances");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.performUse();
    }
}
