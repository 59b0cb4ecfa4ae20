/*
 * Action that asks its allocation target to show allocation hot spots. Which class and liveness
 * mode apply is left entirely to the target. It carries the default icon and starts disabled until
 * something enables it.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.BasicAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.memory.AllocationTarget;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowAllocationHotSpotsAction extends BasicAction {
    private static final Icon hotSpotsIcon = FrontendApplication.DEFAULT_ICON;

    private AllocationTarget hotSpotsTarget;

    public ShowAllocationHotSpotsAction(AllocationTarget hotSpotsTarget) {
        this.hotSpotsTarget = hotSpotsTarget;

        putValue("Name", "Show Allocation Hot Spots for Selection");
        putValue("ShortDescription", "Show the allocation hot spots for the selected class and liveness mode");
        putValue("SmallIcon", hotSpotsIcon);

        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        hotSpotsTarget.showHotSpots();
    }
}
