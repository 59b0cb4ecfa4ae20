/*
 * Toolbar action that opens the detail of the current selection in an OverviewView. It sets no
 * name, tooltip or icon itself.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probeview.OverviewView;

import java.awt.event.ActionEvent;

public class TelemetryRefreshAction extends ToolbarAction
{
    private OverviewView telemetry;

    public TelemetryRefreshAction(OverviewView telemetry)
    {
        this.telemetry = telemetry;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        telemetry.openSelectedDetail();
    }
}
