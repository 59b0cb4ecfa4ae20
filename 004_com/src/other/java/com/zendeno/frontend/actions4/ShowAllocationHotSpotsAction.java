/*
 * Asks the allocation view to show its allocation hot spots when triggered. It starts disabled,
 * carries a spacer icon and sets no toolbar text or large icon, like ShowAllocationTreeAction,
 * which calls showAllocationTree instead.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.memory.AllocationView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowAllocationHotSpotsAction extends ToolbarAction
{
    private static final Icon icon=FrontendUtil.spacerIcon;

    private AllocationView allocationView;

    public ShowAllocationHotSpotsAction(AllocationView allocationView)
    {
        this.allocationView=allocationView;
        
        putValue(NAME,FrontendMessages.getMessage("show.allocation.hot.spots.action"));
        putValue(SHORT_DESCRIPTION,FrontendMessages.getMessage("show.allocation.hot.spots.description"));
        putValue(SMALL_ICON,icon);

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        allocationView.showAllocationHotSpots();
    }
}
