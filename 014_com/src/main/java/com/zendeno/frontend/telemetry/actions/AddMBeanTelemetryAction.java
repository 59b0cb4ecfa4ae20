/*
 * Menu action that lets the user pick an MBean attribute and passes the result to addTelemetry,
 * which ignores a null result and any definition whose id already exists.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.telemetry3.AttributePicker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AddMBeanTelemetryAction extends BaseTelemetryAction {

    public AddMBeanTelemetryAction(TelemetriesView frontend) {
        super(frontend);
        putValue(AbstractAction.NAME, "Add MBean Telemetry");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Add a telemetry that tracks the value of a numeric MBean attribute");
        putValue(AbstractAction.SMALL_ICON, IconLoader.telemetryIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The telemetries view is passed as both arguments to the picker.
        addTelemetry(
                AttributePicker.pickAttribute(getFrontend(), getFrontend()));
    }
}
