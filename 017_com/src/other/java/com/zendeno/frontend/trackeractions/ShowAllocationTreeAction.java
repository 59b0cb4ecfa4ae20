/*
 * Action that asks its allocation target to show the allocation tree. Which class and liveness
 * mode apply is left entirely to the target. It carries the default icon and starts disabled until
 * something enables it.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.BasicAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.memory.AllocationTarget;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowAllocationTreeAction extends BasicAction {
    private static final Icon allocationTreeIcon = FrontendApplication.DEFAULT_ICON;

    private AllocationTarget allocationTarget;

    public ShowAllocationTreeAction(AllocationTarget allocationTarget) {
        this.allocationTarget = allocationTarget;

        putValue("Name", "Show Allocation Tree for Selection");
        putValue("ShortDescription", "Show the allocation tree for the selected class and liveness mode");
        putValue("SmallIcon", allocationTreeIcon);

        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        allocationTarget.showAllocationTree();
    }
}
