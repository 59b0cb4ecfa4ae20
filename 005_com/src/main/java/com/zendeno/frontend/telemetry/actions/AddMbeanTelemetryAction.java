/*
 * Toolbar action that lets the user pick an MBean and adds it as a telemetry line through the
 * shared addTelemetry path.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.telemetry.view2.MBeanChooser;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddMbeanTelemetryAction extends AbstractTelemetryAction
{
    public AddMbeanTelemetryAction(ViewHost frame)
    {
        super(frame);
        setActionName(TelemetryMessages.getString("add.mbean.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, TelemetryMessages.getString("add.mbean.telemetry.description"));
        putValue(Action.SMALL_ICON, Dialogs.ADD_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The frame serves as both chooser arguments. If the chooser returns null, addTelemetry
        // ignores it.
        addTelemetry(MBeanChooser.choose(getFrame(), getFrame()));
    }
}
