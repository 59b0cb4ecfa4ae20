/*
 * Toolbar action that removes whatever is selected in the given OverviewView; the removal itself
 * is done by that view.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probeview.OverviewView;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveTelemetryAction extends ToolbarAction
{
    /**
     * The view passed in at construction; the action keeps no state of its own beyond this
     * reference.
     */
    private OverviewView telemetry;

    public RemoveTelemetryAction(OverviewView telemetry)
    {
        this.telemetry = telemetry;
        setActionName(TelemetryMessages.getString("remove.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, TelemetryMessages.getString("remove.telemetry.description"));
        putValue(Action.SMALL_ICON, CommonIcons.removeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        telemetry.removeSelected();
    }
}
